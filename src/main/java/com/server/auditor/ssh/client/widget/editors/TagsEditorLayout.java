/*
 * Edits a host's tags as chips in an autocomplete text view. A button opens a tag manager fragment
 * whose callbacks update the tag list of the host edit model. getTagsList turns the chips into
 * stored tags and may create new tags through the tag API adapter, while getTagsListNew returns
 * the chips as they are. setSelectedTags replaces the chips shown, and the static
 * getTagsForConnection loads a host's tags from the tag-host link table. setHostEditModel and
 * setFragmentManager must be called before the chooser is used.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fonts.TagManagerFragment;
import com.server.auditor.ssh.client.host.editor.HostEditModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.TagChipsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsEditorLayout extends LinearLayout {

    /**
     * Starts empty, so the chips view gets no suggestions from this adapter.
     */
    private ArrayAdapter<TagDBModel> tagsAdapter;
    private ImageButton tagChooserButton;
    private TagChipsCompletionView tagChipsView;
    private LinearLayout rootLayout;
    private FragmentManager fragmentManager;
    private HostEditModel hostModel;
    private boolean hideShared = true;
    private Context context;

    public TagsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * performCompletion first turns any text still being typed into a chip, so it is included.
     * Chips titled "default_empty_tag" are skipped. A chip without a database id (id <= 0) is
     * marked selected and then looked up by title. If no match exists, it is posted through the
     * tag API adapter and reloaded by the returned local id. So a new chip "prod" becomes a stored
     * tag, and calling this method can write to the database.
     */
    public List<TagDBModel> getTagsList() {
        tagChipsView.performCompletion();
        List tagsList = tagChipsView.getObjects();
        List<TagDBModel> adjustedTagsList = new ArrayList<>();
        if (tagsList != null) {
            for (TagDBModel tag : (List<TagDBModel>) tagsList) {
                if (!tag.getTitle().equals("default_empty_tag")) {
                    TagDBModel tempTag;
                    // Tags not stored yet are looked up by title or created
                    if (tag.getIdInDatabase() <= 0) {
                        tag.setSelected(true);
                        TagDBModel tagDBModel =
                                AdapterRegistry.getInstance().getTagDBAdapter().getDBItemByLabel(tag.getTitle());
                        if (tagDBModel == null) {
                            long tagNewId = AdapterRegistry.getInstance().getTagApiAdapter().postItem(tag);
                            tempTag = AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(tagNewId);
                        } else {
                            tempTag = tagDBModel;
                        }
                    } else {
                        tempTag = tag;
                    }
                    adjustedTagsList.add(tempTag);
                }
            }
        }
        return adjustedTagsList;
    }

    /**
     * This variant makes no database calls. It keeps only TagDBModel objects from the chips,
     * unsaved ones included.
     */
    public List<TagDBModel> getTagsListNew() {
        tagChipsView.performCompletion();
        List tagsList = tagChipsView.getObjects();
        List<TagDBModel> adjustedTagsList = new ArrayList<>();
        for (Object object : tagsList) {
            if (object instanceof TagDBModel) {
                adjustedTagsList.add((TagDBModel) object);
            }
        }
        return adjustedTagsList;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setHostEditModel(HostEditModel hostModel) {
        this.hostModel = hostModel;
    }

    /**
     * Replaces the host edit model's list but does not change the chips shown. It needs
     * setHostEditModel to have been called.
     */
    public void setTags(List<TagDBModel> tagsList) {
        hostModel.tags = tagsList;
    }

    private void initViews() {
        rootLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.tags_editor_item_layout, this);
        tagChooserButton = (ImageButton) rootLayout.findViewById(R.id.tag_chooser_image_button);
        tagChipsView = (TagChipsCompletionView) rootLayout.findViewById(R.id.tags_chips_multi_auto_complete);
        tagsAdapter = new ArrayAdapter<TagDBModel>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<TagDBModel>());
        tagChipsView.setAdapter(tagsAdapter);
        TagChooserClickListener tagChooserClickListener = new TagChooserClickListener();
        tagChooserButton.setOnClickListener(tagChooserClickListener);
        // Duplicate chips are rejected, and the Delete click style removes a chip when it is
        // tapped.
        tagChipsView.allowDuplicates(false);
        tagChipsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        final TypedArray styledAttributes = tagChipsView.getContext().obtainStyledAttributes(
                new int[]{R.attr.clickableLayoutTitleColor});
        tagChipsView.setTextColor(styledAttributes.getInt(0, 0));
    }

    private void openTagChooser() {
        // The current chips are resolved first, which may create tags, and are then passed to the
        // manager as its starting selection.
        List<TagDBModel> tagsList = getTagsList();
        TagManagerFragment tagManagerFragment = new TagManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hide_shared", hideShared);
        tagManagerFragment.setArguments(bundle);
        tagManagerFragment.setSelectionListener(new TagManagerFragment.TagSelectionListener() {
            @Override
            public void onTagsSelected(List<TagDBModel> tempTagsList) {
                // Only tags the manager left marked as selected become the host's tags.
                List<TagDBModel> tagModelList = new ArrayList<>();
                for (TagDBModel tagModel : tempTagsList) {
                    if (tagModel.isSelected()) {
                        tagModelList.add(tagModel);
                    }
                }
                setTags(tagModelList);
            }

            @Override
            public void onTagDeleted(TagDBModel tagDBModel) {
                // The tag is removed from the host's list by equals, so it no longer shows up
                // after deletion.
                hostModel.tags.remove(tagDBModel);
            }

            @Override
            public void onTagUpdated(TagDBModel tagDBModel) {
                // Renamed tags are matched by database id, so the title of the host's copy follows
                // the edit.
                for (TagDBModel hostModelTag : hostModel.tags) {
                    if (hostModelTag.getIdInDatabase() == tagDBModel.getIdInDatabase()) {
                        hostModelTag.setTitle(tagDBModel.getTitle());
                    }
                }
            }

        }, tagsList);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, tagManagerFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private class TagChooserClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            openTagChooser();
        }
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The removal loop runs over a separate copy of the current chips, not over the view's own
     * list. Then each host tag is added. An exception from one add is swallowed so the remaining
     * tags still get added.
     */
    public void setSelectedTags(List<TagDBModel> hostTags) {
        List<Object> tagsList = new ArrayList<>();
        tagsList.addAll(tagChipsView.getObjects());
        for (Object selectedTag : tagsList) {
            tagChipsView.removeObject(selectedTag);
        }
        if (hostTags != null) {
            for (TagDBModel tagDBModel : hostTags) {
                try {
                    tagChipsView.addObject(tagDBModel);
                } catch (Exception e) {
                    //intentionally blank
                }
            }
        }
    }

    /**
     * Builds a filter such as "host_id=5 AND status!=2" for the tag-host links. It resolves each
     * link's tag by local id and returns them in TagDBModel's natural order.
     */
    public static List<TagDBModel> getTagsForConnection(Connection connection) {
        String whereStatement = String.format("%s=%s AND %s!=%s",
                "host_id", connection.getId(), "status", 2);
        List<TagHostDBModel> connectionTags = AdapterRegistry.getInstance().getTagHostDBAdapter()
                .getItemList(whereStatement);
        List<TagDBModel> tagsList = new ArrayList<>();
        for (TagHostDBModel model : connectionTags) {
            tagsList.add(AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(model.getTagId()));
        }
        Collections.sort(tagsList);
        return tagsList;
    }

}
