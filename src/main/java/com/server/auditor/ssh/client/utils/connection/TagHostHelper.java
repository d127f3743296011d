/*
 * Replaces one host's tag links with a given tag list through the tag and tag-host adapters. First
 * every existing link of the host is set to status 2. Then each listed tag is created if it is
 * new, and its link is restored or created, so links for tags missing from the list keep status 2.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;

import java.util.List;

public class TagHostHelper {

    public static void saveTagsForHost(long hostId, List<TagDBModel> tagList) {
        // A host id of -1 stops the method before anything is changed.
        if (hostId != -1) {
            ApiAdapterAbstract tagsApiAdapter = AdapterRegistry.getInstance().getTagApiAdapter();
            TagHostDBAdapter tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
            ApiAdapterAbstract tagHostApiAdapter = AdapterRegistry.getInstance().getTagHostApiAdapter();

            tagHostDBAdapter.setStatus(String.format("%s=%s",
                    "host_id", hostId), 2);

            if (tagList != null) {
                for (TagDBModel tag : tagList) {
                    // A local id of zero or less marks an unsaved tag; posting it gives the tag
                    // the local id the link query and new link need.
                    if (tag.getIdInDatabase() <= 0) {
                        // Post the tag
                        long newId = tagsApiAdapter.postItem(tag);
                        tag.setIdInDatabase(newId);
                    }

                    SyncableModel tagHostDBModel = tagHostDBAdapter.getItem(
                            String.format("%s=%s AND %s=%s",
                                    "host_id", hostId,
                                    "tag_id", tag.getIdInDatabase()));

                    if (tagHostDBModel != null) {
                        // A link already known to the server is reset to status 0 locally, undoing
                        // the status 2 set above.
                        if (tagHostDBModel.getIdOnServer() > 0) {
                            tagHostDBModel.setStatus(0);
                            tagHostDBAdapter.editByLocalId((int) tagHostDBModel.getIdInDatabase(),
                                    tagHostDBModel);
                        } else {
                            // re-put previously deleted tag
                            tagHostApiAdapter.putItem(tagHostDBModel);
                        }
                    } else {
                        // No link exists yet, so a new one pairing this tag's local id with the
                        // host is posted.
                        tagHostApiAdapter.postItem(new TagHostDBModel(tag.getIdInDatabase(), hostId));
                    }
                }
            } else {
                // With a null list, the status 2 marking above has already been applied and is
                // kept; the case is only logged.
                Crashlytics.logException(new IllegalArgumentException("Save tag to database got null tagList"));
            }
        }
    }
}
