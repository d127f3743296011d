/*
 * Lets the user pick, show and clear the parent group of a host being edited. On creation it loads
 * the non-deleted groups once and disables itself when there are none. Picking opens a
 * GroupPickerFragment; the choice, or a detach, flows through setParentGroup. setParentGroup
 * renders the group's ancestry as a path, stores it on the HostEditModel, passes it to both
 * editors and then to the GroupAppliedListener. setHostEditModel and setListeners must be called
 * before setParentGroup or any tap, because the model and fragment manager are used without null
 * checks.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.connection.form.SshEditor;
import com.server.auditor.ssh.client.connection.form.TelnetEditor;
import com.server.auditor.ssh.client.host.editor.HostEditModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {

    private ImageButton chooserButton;
    private ImageButton detachButton;
    private TextView groupTextView;
    private FragmentManager fragmentManager;
    private Context context;
    private GroupAppliedListener groupAppliedListener;
    private HostEditModel hostEditModel;

    private LinearLayout container;

    private SshEditor primaryGroupListener;
    private TelnetEditor secondaryGroupListener;

    /**
     * Loaded once in initViews and searched by collectParentChain to follow parent links.
     */
    private List<GroupDBModel> groups;
    /**
     * When set, the picker is built with this id as an extra argument.
     */
    private Long currentGroupId = null;
    private boolean hideShared = true;

    public interface GroupAppliedListener {
        void onGroupApplied(final GroupDBModel model);
    }

    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (LinearLayout) inflater.inflate(R.layout.parent_group_item_layout, this);
        chooserButton = container.findViewById(R.id.group_chooser_image_button);
        detachButton = container.findViewById(R.id.detach_group_button);
        groupTextView = container.findViewById(R.id.group_text_view);

        groups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();

        // setEnabled also wires or clears the click listeners, so an empty group list leaves every
        // part of the row inert.
        setEnabled(groups.size() > 0);
    }

    public void setCurrentGroupId(Long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    /**
     * Theme id 0 gets the blue chooser and any other id the green one. Taps on the row, text and
     * chooser open the picker, and the detach button clears the group.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));

            if (TermiusStorage.getInstance().getThemeId() == 0) {
                chooserButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chooserButton.setBackgroundResource(R.drawable.circle_btn_green);
            }

            container.setOnClickListener(view -> showGroupChooser());
            chooserButton.setOnClickListener(view -> showGroupChooser());
            detachButton.setOnClickListener(view -> detachGroup());
            groupTextView.setOnClickListener(view -> showGroupChooser());
        } else {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));

            chooserButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            chooserButton.setOnClickListener(null);
            detachButton.setOnClickListener(null);
            groupTextView.setOnClickListener(null);
        }
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setHostEditModel(HostEditModel model) {
        hostEditModel = model;
    }

    public void setOnGroupAppliedListener(GroupAppliedListener listener) {
        groupAppliedListener = listener;
    }

    /**
     * A null model clears the text and shows the chooser. A group shows its path and the detach
     * button instead, and its text uses the theme's clickable color only when its id is positive.
     */
    public void setParentGroup(GroupDBModel model) {
        if (groupTextView != null) {
            groupTextView.setTag(model);

            if (model == null) {
                groupTextView.setText("");
                chooserButton.setVisibility(View.VISIBLE);
                detachButton.setVisibility(View.GONE);
            } else {
                List<GroupDBModel> parents = new ArrayList<>();
                // The chain comes back root first, e.g. Work under Servers under Prod gives "Prod
                // ❯ Servers ❯ Work".
                collectParentChain(model, parents);

                StringBuffer stringBuffer = new StringBuffer();
                for (GroupDBModel groupDBModel : parents) {
                    if (stringBuffer.length() != 0) {
                        stringBuffer.append(" ❯ ");
                    }

                    stringBuffer.append(groupDBModel.getTitle());
                }

                groupTextView.setText(stringBuffer);

                if (model.getIdInDatabase() > 0) {
                    TypedArray connectionColorIndexes = groupTextView.getContext()
                            .obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});

                    groupTextView.setTextColor(connectionColorIndexes.getInt(0, 0));
                } else {
                    groupTextView.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }

                chooserButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs even when the text view is missing, so hostEditModel must already be set.
        hostEditModel.group = model;

        // The editors are updated only when both are set; if either is missing, neither gets the
        // group.
        if (context != null && (primaryGroupListener != null) && (secondaryGroupListener != null)) {
            primaryGroupListener.applyGroup(model);
            secondaryGroupListener.applyGroup(model);
        }

        if (groupAppliedListener != null) {
            groupAppliedListener.onGroupApplied(model);
        }
    }

    /**
     * Prepends the child, then recurses into each group whose id matches the child's parent id, so
     * ancestors end up in front. A parent id not found in groups ends the chain there.
     */
    private void collectParentChain(GroupDBModel child, List<GroupDBModel> result) {
        if (groups == null || child == null)
            return;

        result.add(0, child);

        for (GroupDBModel model : groups) {
            if (child.getParentGroupId() != null && model.getIdInDatabase() == child.getParentGroupId())
                collectParentChain(model, result);
        }
    }

    private void showGroupChooser() {
        Long groupId = null;

        // A group with id 0 is passed as null, the same as having no group.
        if (hostEditModel.group != null && hostEditModel.group.getIdInDatabase() != 0) {
            groupId = hostEditModel.group.getIdInDatabase();
        }

        GroupPickerFragment groupPickerFragment;
        if (currentGroupId != null) {
            groupPickerFragment = GroupPickerFragment.newInstance(currentGroupId, groupId, hideShared);
        } else {
            groupPickerFragment = GroupPickerFragment.newInstance(groupId, hideShared);
        }

        // Applies the choice, then pops the picker off the back stack to return to the editor.
        groupPickerFragment.setOnGroupSelectedListener(model -> {
            setParentGroup(model);
            fragmentManager.popBackStack();
        });

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, groupPickerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The fragment manager is needed by showGroupChooser. Either editor may be null, in which case
     * setParentGroup skips both.
     */
    public void setListeners(FragmentManager fragmentManager, SshEditor primaryListener, TelnetEditor secondaryListener) {
        this.fragmentManager = fragmentManager;
        primaryGroupListener = primaryListener;
        secondaryGroupListener = secondaryListener;
    }

    /**
     * Going through setParentGroup means the model, the editors and the listener all receive null.
     */
    private void detachGroup() {
        setParentGroup(null);
    }

}
