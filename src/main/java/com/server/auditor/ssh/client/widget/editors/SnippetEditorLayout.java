/*
 * Shows the startup snippet of a connection config in one editor row. The user can pick a snippet
 * from a selection fragment or detach it, and a group's snippet shows as a grey hint when the host
 * has none. setConfig and setHostContext must be called before clicks, because the picker and the
 * detach path use the config, fragment manager and group. setStartupSnippet is the central path:
 * hint mode only sets the hint and, if a title is given, the inherited title, while non-hint mode
 * stores the snippet in the config, sets the text and updates the buttons. initViews wires either
 * the pro controls or a locked attach button that opens onboarding.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetSelectionFragment;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

public class SnippetEditorLayout extends ConstraintLayout {

    private ImageButton attachButton;
    private ImageButton detachButton;
    private RelativeLayout flipAnimationLayout;
    private ConstraintLayout rootLayout;
    private TextView fieldLabel;
    private AppCompatTextView snippetTextView;
    private FragmentManager fragmentManager;
    private ConstraintLayout sshSnippetLayout;
    private LinearLayout inheritedTitleLayout;
    private TextView inheritedTitleView;
    private TextView premiumTitle;
    /**
     * Put into the picker's arguments under "hide_shared".
     */
    private boolean hideShared = true;
    private GroupDBModel groupModel;
    /**
     * Any ConnectionProperties subtype can be set here. A non-hint setStartupSnippet writes into
     * it, so it must be set before one runs.
     */
    private ConnectionProperties config;
    private final Context context;

    public SnippetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Callers check that groupModel is non-null. The method reads the group's merged SSH
     * properties by database id and offers their startup snippet as an inherited hint.
     */
    private void mergeGroupSnippet() {
        SshProperties groupPropertiesConfiguration = SshHostConfigMerger.collectSshProperties(groupModel.getIdInDatabase());
        SnippetItem groupSnippet = groupPropertiesConfiguration.getStartupSnippet();
        setMergeStartupSnippet(groupSnippet);
    }

    /**
     * The generic signature accepts any ConnectionProperties subtype, which is stored under the
     * base type.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    /**
     * The group snippet only shows when the config has no startup snippet of its own. It is shown
     * in hint mode without animation and titled with the group title, or with an empty string when
     * there is no group.
     */
    public void setMergeStartupSnippet(SnippetItem item) {
        if (config == null || config.getStartupSnippet() == null) {
            String mergeTitle = groupModel != null ? groupModel.getTitle() : "";
            setStartupSnippet(item, true, false, mergeTitle);
        }
    }

    /**
     * In hint mode with a non-null item, only the hint text changes, and the inherited title shows
     * only for a non-empty inheritTitle. Every other case clears the hint and hides the title. A
     * null item in hint mode leaves the config alone but still clears the text.
     */
    public void setStartupSnippet(SnippetItem item, boolean isHint, boolean animate, String inheritTitle) {
        if (isHint && item != null) {
            snippetTextView.setHint(item.getTitle());
            if (!TextUtils.isEmpty(inheritTitle))
                showInheritedTitle(inheritTitle);

        } else {
            snippetTextView.setHint("");
            hideInheritedTitle();
            // Only a real selection or a clear is stored in the config. A hint never changes it.
            if (!isHint) {
                config.setStartupSnippet(item);
            }
            if (item != null) {
                snippetTextView.setText(item.getTitle());
                // The SnippetItem is kept as the view tag next to its title.
                snippetTextView.setTag(item);
            } else {
                snippetTextView.setText("");
            }
            updateSnippetButtons(item, animate);
        }
    }

    private void initViews() {
        // inflate with this as the root attaches the layout to this view and returns this view, so
        // rootLayout is the widget itself.
        rootLayout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.snippet_editor_item_layout, this);

        inheritedTitleLayout = rootLayout.findViewById(R.id.inherited_title_snippet_layout);
        inheritedTitleView = rootLayout.findViewById(R.id.inherited_snippet_title);
        sshSnippetLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ssh_snippet_layout);
        fieldLabel = rootLayout.findViewById(R.id.snippet_field_label);
        snippetTextView = (AppCompatTextView) rootLayout.findViewById(R.id.ssh_snippet_text_view);
        premiumTitle = rootLayout.findViewById(R.id.premium_title);
        flipAnimationLayout = rootLayout.findViewById(R.id.ssh_flip_animation_snippet_layout);
        attachButton = rootLayout.findViewById(R.id.ssh_attach_snippet_button);
        detachButton = rootLayout.findViewById(R.id.ssh_detach_snippet_button);

        // Both checks must pass for the row, attach and detach controls to get listeners. In the
        // locked branch, only the attach button responds.
        if (TermiusStorage.getInstance().isProAccountActive() && TermiusStorage.getInstance().isProMode()) {
            premiumTitle.setVisibility(GONE);
            TypedArray a = fieldLabel.getContext()
                    .obtainStyledAttributes( new int[] { R.attr.clickableLayoutDescriptionColor });
            fieldLabel.setHintTextColor(a.getInt(0, 0));

            // Theme id 0 selects the blue button background, and any other id selects green.
            if (TermiusStorage.getInstance().getThemeId() == 0) {
                attachButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                attachButton.setBackgroundResource(R.drawable.circle_btn_green);
            }
            SnippetButtonClickListener clickListener = new SnippetButtonClickListener();
            sshSnippetLayout.setOnClickListener(clickListener);
            attachButton.setOnClickListener(clickListener);
            detachButton.setOnClickListener(clickListener);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            TypedArray a = fieldLabel.getContext()
                    .obtainStyledAttributes( new int[] { R.attr.clickableLayoutDescriptionColor });
            fieldLabel.setHintTextColor(a.getInt(0, 0));
            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            // 100 is the onboarding request code for the snippet feature
            attachButton.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 100);
            });
        }
    }

    private class SnippetButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping the row or the attach button opens the picker, and the detach button clears
            // the snippet.
            switch (v.getId()) {
                case R.id.ssh_attach_snippet_button:
                    openSnippetPicker();
                    break;
                case R.id.ssh_snippet_layout:
                    openSnippetPicker();
                    break;
                case R.id.ssh_detach_snippet_button:
                    // Clearing first empties the config's snippet, so setMergeStartupSnippet then
                    // passes its check and can show the group's snippet as a hint.
                    SnippetEditorLayout.this.setStartupSnippet(null, false, true, "");
                    if (groupModel != null) {
                        mergeGroupSnippet();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needed before any click. openSnippetPicker uses fragmentManager, and a null groupModel skips
     * the group merge after a detach.
     */
    public void setHostContext(FragmentManager fragmentManager, GroupDBModel groupModel) {
        this.fragmentManager = fragmentManager;
        this.groupModel = groupModel;
    }

    private void showInheritedTitle(String title) {
        inheritedTitleView.setText(title);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }

    private void hideInheritedTitle() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    /**
     * The selection fragment gets hideShared as an argument and replaces content_frame on the back
     * stack.
     */
    protected void openSnippetPicker() {
        SnippetSelectionFragment selectionFragment = new SnippetSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hide_shared", hideShared);
        selectionFragment.setArguments(bundle);
        selectionFragment.setSelectionListener(new ListSelectorFragment.SelectionListener<SnippetItem>() {
            @Override
            public void onItemSelected(SnippetItem item) {
                // The item is stored with animation, and then the back stack is popped so the
                // picker closes by itself after a choice.
                SnippetEditorLayout.this.setStartupSnippet(item, false, true, "");
                fragmentManager.popBackStack();
            }
        });
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, selectionFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * With animation, the flip goes from attach to detach and is reversed when the item is null.
     * Without animation, only a non-null item switches to the detach button, and a null item
     * leaves the buttons unchanged.
     */
    private void updateSnippetButtons(SnippetItem snippetItem, boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (snippetItem == null) {
                flipAnimation.reverse();
            }
            flipAnimationLayout.startAnimation(flipAnimation);
        } else if (snippetItem != null) {
            attachButton.setVisibility(View.GONE);
            detachButton.setVisibility(View.VISIBLE);
        }
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }
}
