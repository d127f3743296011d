/*
 * Edits the Telnet part of a host form: port, identity, font and charset, with a simpler save path
 * than the SSH editor. applyConfig loads TelnetProperties into the fields, and applyGroup overlays
 * merged group values as hints. getTelnetProperties writes the port and identity back and returns
 * null while the section is collapsed. A port text watcher shows or hides the inherited-group
 * banner as the field empties or fills.
 */
package com.server.auditor.ssh.client.connection.form;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppState;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class TelnetEditor extends ConnectionEditor<TelnetProperties> {

    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedPortTitle;
    /**
     * Title of the group behind the inherited port; an empty value keeps the banner from showing.
     */
    String inheritedTitle = "";

    public TelnetEditor(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        super(context, fragmentManager, group, view);
    }

    /**
     * Attached only when the group supplies a port; an empty field shows the group banner, and any
     * typed text hides it.
     */
    private TextWatcher portTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) {
                return;
            }

            if (s.length() == 0) {
                if (portEdit != null && !TextUtils.isEmpty(inheritedTitle)) {
                    showInheritedPort(inheritedTitle);
                }
            } else if (portEdit != null) {
                hideInheritedPort();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void showInheritedPort(String inheritedTitle) {
        inheritedPortTitle.setText(inheritedTitle);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A collapsed section clears properties to null, and an expanded one with no properties gets
     * new TelnetProperties, so only an open section yields a result.
     */
    private void savePort() {
        if (properties == null) {
            if (isActive()) {
                setProperties(new TelnetProperties());
            } else {
                return;
            }
        } else if (!isActive()) {
            properties = null;
            return;
        }
        // Empty text stores null; otherwise the typed text is parsed, e.g. "2323" gives 2323.
        properties.setPort(!TextUtils.isEmpty(getPortText()) ? Integer.parseInt(getPortOrDefault()) : null);
        identityEditor.updateIdentityFromFields();
    }

    /**
     * Returns the Telnet default port string resource only for an empty field.
     */
    private String getPortOrDefault() {
        String string = portEdit.getText().toString();
        if (TextUtils.isEmpty(string)) {
            return this.context.getString(R.string.telnet_port_default_value);
        }
        return string;
    }

    private void hideInheritedPort() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    private boolean isActive() {
        return isExpanded();
    }

    public TelnetProperties getTelnetProperties() {
        // Saving first keeps the returned object in step with the fields; the result is null when
        // the section is collapsed.
        savePort();
        return properties;
    }

    @Override
    protected void initViews(View view) {
        LinearLayout telnetContainer = (LinearLayout) view.findViewById(R.id.expandable_telnet);
        // Must be set here, because the base constructor creates the port validator right after
        // initViews.
        portEdit = (MaterialEditText) view.findViewById(R.id.telnet_port_edit_text);
        inheritedTitleLayout = view.findViewById(R.id.inherited_title_telnet_port_layout);
        inheritedPortTitle = view.findViewById(R.id.inherited_telnet_port_title);

        identityEditor = view.findViewById(R.id.telnet_identity_editor_layout);
        identityEditor.setFragmentHost(fragmentManager, group);
        identityEditor.setViewIds(true, R.id.telnet_username_edit_text, R.id.telnet_password_edit_text);
        // Writes into properties, which stays null until applyConfig, setProperties or savePort
        // creates it.
        identityEditor.setIdentityChangedListener(new IdentityEditorLayout.IdentityChangedListener() {
            @Override
            public void onIdentityChanged(com.server.auditor.ssh.client.models.Identity identity) {
                properties.setIdentity(identity);
            }
        });

        fontEditor = view.findViewById(R.id.telnet_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(fragmentManager, group);

        charsetEditor = view.findViewById(R.id.telnet_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
        // Unlike the SSH editor, this one never shows the charset underline.
        charsetEditor.setUnderlineVisibible(false);
    }

    @Override
    public void applyConfig() {
        // Ensures a non-null config, which super.applyConfig below relies on.
        if (properties == null) {
            properties = new TelnetProperties();
        }
        // A null or 0 port leaves the field empty, so the hint shows instead.
        if (properties.getPort() != null && properties.getPort() != 0) {
            setPortText(String.format("%s", properties.getPort()));
        }
        super.applyConfig();
    }

    public void applyGroup(GroupDBModel group) {
        inheritedTitle = group != null ? group.getTitle() : "";

        // No group means nothing to inherit, so empty TelnetProperties supply the merged values.
        TelnetProperties telnetProperties = group != null
                ? TelnetHostConfigMerger.collectTelnetProperties(group.getIdInDatabase())
                : new TelnetProperties();
        boolean hasPort = telnetProperties.getPort() != null;
        // The hint falls back to 23 when no group port exists. The watcher is attached only when a
        // group supplies a port; for example, a group port of 2323 gives the hint "2323".
        setInheritedPort(telnetProperties.getPort() != null ? telnetProperties.getPort() : 23,
                inheritedTitle,
                group != null && hasPort);
        // Without a group, the identity merge is released, the watcher is detached and the banner
        // is hidden. Unlike the SSH editor, there is no else branch for merged configs.
        if (group == null) {
            identityEditor.release();
            portEdit.removeTextChangedListener(portTextWatcher);
            hideInheritedPort();
        }
        Identity identity = telnetProperties.getIdentity();
        if (identity != null)
            identity.setGroupTitle(inheritedTitle);
        identityEditor.setMergeIdentity(identity);
        // Shared items are hidden only when hideShared is set and sharing is disabled; with
        // sharing enabled they stay visible.
        identityEditor.setHideShared(hideShared && !AppState.getInstance().isSharingEnabled());

        // properties must be non-null here; the group charset is used only when the host has none.
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(telnetProperties.getCharset(), true, group != null ? group.getTitle() : null);
        }
        // The group's font and color apply when the host lacks either a font size or a color
        // scheme.
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())) {
            fontEditor.setFontSizeAndColor(telnetProperties.getColorScheme(), true, group != null ? group.getTitle() : null);
        }
    }

    public void setProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    private void setInheritedPort(int port, String inheritedTitle, boolean isPortModified) {
        this.inheritedTitle = inheritedTitle;
        if (portEdit != null) {
            portEdit.setHint(Integer.toString(port));
            if (isPortModified) {
                portEdit.addTextChangedListener(portTextWatcher);
                // Called once by hand so the banner reflects text already in the field instead of
                // waiting for an edit.
                portTextWatcher.onTextChanged(portEdit.getText(), 0, 0,0);
            }
        }
    }
}
