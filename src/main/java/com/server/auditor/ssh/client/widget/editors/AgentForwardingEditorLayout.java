/*
 * Edits the agent forwarding flag of an SshProperties object through a check box, and shows a
 * folder title when that value comes from a parent folder. setConfig binds the config and loads
 * its flag into the box. setMergedConfig may then overlay a folder value that turns forwarding on,
 * and it leaves own-config mode so saveConfig does not write. The check box listener and the
 * trackCheckedChanges flag tell code-driven changes apart from user taps, and any user toggle
 * brings own-config mode back. The box is enabled only when the storage singleton reports both pro
 * mode and an active pro account, and otherwise the setters leave it alone.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class AgentForwardingEditorLayout extends ConstraintLayout {
    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedTitle;
    private AppCompatTextView title;
    private TextView premiumTitle;
    private CheckBox useAgentForwardingCheckBox;
    /**
     * When true, saveConfig copies the box state into config. It is false after setMergedConfig
     * until the user toggles the box.
     */
    private boolean ownConfigMode = true;
    /**
     * When false, the next onCheckedChanged call is consumed and the flag goes back to true, so a
     * setChecked made by code is not taken as a user edit.
     */
    private boolean trackCheckedChanges = true;
    private String inheritedText;
    private Boolean inheritedEnabled = false;
    private SshProperties config;
    private Context context;

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // the first change after a config is applied comes from code and is skipped
            if (!trackCheckedChanges) {
                trackCheckedChanges = true;
            } else {
                // A tracked change is a user edit, so the box now holds the host's own value and
                // saveConfig will store it.
                ownConfigMode = true;
                setInheritedLayoutVisibility(isChecked);
            }
        }
    };

    private void setInheritedLayoutVisibility(boolean isChecked) {
        // Example: inheritedEnabled true, inheritedText "Prod" and isChecked true shows "Prod".
        // Unchecking, no inherited flag or a null title all hide the label.
        if (!inheritedEnabled || !isChecked || inheritedText == null) {
            hideInheritedLayout();
        } else {
            showInheritedValue(inheritedText);
        }
    }

    public AgentForwardingEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Needs setConfig to have run first, since it reads config. Tracking is switched off so the
     * callback from the setChecked below is ignored.
     */
    public void reset() {
        ownConfigMode = true;
        trackCheckedChanges = false;
        inheritedEnabled = false;
        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            useAgentForwardingCheckBox.setChecked(config.isUseAgentForwarding());
            hideInheritedLayout();
        }
    }

    /**
     * Tracking is turned off before setChecked so that loading the host's value is not taken as a
     * user edit.
     */
    public void setConfig(SshProperties config) {
        ownConfigMode = true;
        trackCheckedChanges = false;
        this.config = config;
        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            useAgentForwardingCheckBox.setChecked(this.config.isUseAgentForwarding());
        }
    }

    /**
     * Acts only when the host's own flag is false and the merged one is true. In every other case
     * the box keeps the host's value, but ownConfigMode still ends up false, so saveConfig writes
     * nothing until the user toggles the box.
     */
    public void setMergedConfig(SshProperties sshProperties, String folderTitle) {
        ownConfigMode = false;
        trackCheckedChanges = true;
        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            //check that there is a change from false to true
            if (!config.isUseAgentForwarding() && sshProperties.isUseAgentForwarding()) {
                inheritedText = folderTitle;
                inheritedEnabled = sshProperties.isUseAgentForwarding();
                // If the box is already checked, setChecked(true) fires no callback, so tracking
                // stays on. If it is unchecked, the coming callback is code-driven and tracking is
                // turned off to skip it.
                trackCheckedChanges = useAgentForwardingCheckBox.isChecked();
                useAgentForwardingCheckBox.setChecked(sshProperties.isUseAgentForwarding());
                showInheritedValue(folderTitle);
            }
        }
    }

    private void showInheritedValue(String folderTitle) {
        inheritedTitle.setText(folderTitle);
        inheritedTitleLayout.setVisibility(VISIBLE);
    }

    private void hideInheritedLayout() {
        inheritedTitleLayout.setVisibility(GONE);
    }

    /**
     * Inflates the item layout into this view. The pro check then decides whether the premium
     * label shows and whether the box can be toggled.
     */
    private void initViews(Context context) {
        this.context = context;
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this.context).inflate(R.layout.agent_forwarding_editor_item_layout, this);
        inheritedTitleLayout = (LinearLayout) layout.findViewById(R.id.inherited_title_af_layout);
        inheritedTitle = (AppCompatTextView) layout.findViewById(R.id.inherited_af_title);
        title = (AppCompatTextView) findViewById(R.id.title_agent_forwarding);
        premiumTitle = (TextView) findViewById(R.id.premium_title);
        useAgentForwardingCheckBox = (CheckBox) findViewById(R.id.checkbox_use_agent_forwarding);
        useAgentForwardingCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            premiumTitle.setVisibility(GONE);
            // Reads a theme color attribute for the title hint, and 0 is used when the attribute
            // is absent.
            TypedArray attributes = title.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            title.setHintTextColor(attributes.getInt(0, 0));
            useAgentForwardingCheckBox.setEnabled(true);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            TypedArray attributes = title.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            title.setHintTextColor(attributes.getInt(0, 0));
            useAgentForwardingCheckBox.setEnabled(false);
        }
    }

    /**
     * Writes only in own-config mode, so a value inherited through setMergedConfig is not copied
     * into the host's own config.
     */
    public void saveConfig() {
        if (ownConfigMode) {
            config.setUseAgentForwarding(useAgentForwardingCheckBox.isChecked());
        }
    }
}
