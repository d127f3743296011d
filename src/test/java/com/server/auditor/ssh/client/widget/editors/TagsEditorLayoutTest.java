/*
 * Sets chips on a TagsEditorLayout inside a live activity and checks the list it hands back
 * against the app's tag tables. One title is posted through the API adapter first, so the layout
 * has a stored tag it must reuse.
 */
package com.server.auditor.ssh.client.widget.editors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The tags an editor saves: chips typed in become stored tags, a stored title is reused, the empty chip is dropped. */
@RunWith(RobolectricTestRunner.class)
public class TagsEditorLayoutTest {

    @Test
    public void typedTagsAreStoredOnceAndTheEmptyChipIsDropped() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // The id returned here is what the layout must give back for the chip with the same title,
        // instead of a newly posted row.
        long webId = registry.getTagApiAdapter().postItem(new TagDBModel("web"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagsEditorLayout layout = new TagsEditorLayout(activity);
        activity.setContentView(layout);

        layout.setSelectedTags(Arrays.asList(new TagDBModel("web"), new TagDBModel("db"), new TagDBModel("default_empty_tag")));
        // Draining the main looper runs any work queued on the main thread before the tag list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<TagDBModel> tags = layout.getTagsList();

        // Three chips go in and two come out, because the empty chip is not turned into a tag.
        assertEquals(2, tags.size());
        assertEquals(webId, tags.get(0).getIdInDatabase());
        assertEquals(registry.getTagDBAdapter().getDBItemByLabel("db").getIdInDatabase(), tags.get(1).getIdInDatabase());
        // Two live rows remain: the one posted above and the one the editor stored for the new
        // title. So the reused title was not posted again and the empty chip was not stored.
        assertEquals(2, registry.getTagDBAdapter().getItemListWhichNotDeleted().size());
    }
}
