/*
 * Edits the SSH part of a host form: port, identity, startup snippet, proxy, mosh, agent
 * forwarding, chaining hosts, environment variables, font and charset, each handled by its own
 * editor layout. applyConfig loads a host's SshProperties into these editors, and applyGroup then
 * overlays values merged from the selected group as inherited hints and banners. getSshProperties
 * writes the fields back through savePort and returns null when the section is collapsed. A text
 * watcher on the port field switches between the inherited-group banner and the host's own typed
 * port.
 */
package com.server.auditor.ssh.client.connection.form;

import android.app.Activity;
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
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.widget.editors.AgentForwardingEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ChainingHostsEditorLayout;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

public class SshEditor extends ConnectionEditor<SshProperties> {

    private MoshEditorLayout moshEditor;
    private SnippetEditorLayout snippetEditor;
    private AgentForwardingEditorLayout agentForwardingEditor;
    private ChainingHostsEditorLayout chainingHostsEditor;
    private ProxyEditorLayout proxyEditor;
    protected EnvironmentVariablesEditorLayout environmentVariablesEditor;
    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedPortTitle;
    /**
     * Title of the group the port is inherited from; an empty value means no group, which keeps
     * the banner hidden.
     */
    private String inheritedTitle = "";

    public SshEditor(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        super(context, fragmentManager, group, view);
    }

    /**
     * Attached only when a group supplies a port; it shows the group banner while the field is
     * empty and hides it once a port is typed.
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
                    showInheritedTitle(inheritedTitle);
                }
            } else if (portEdit != null) {
                hideInheritedTitle();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Syncs properties with the expanded state before writing. A collapsed section clears
     * properties to null, and an expanded one with no properties gets a fresh SshProperties, so
     * the caller gets null exactly when the section is closed.
     */
    private void savePort() {
        if (properties == null) {
            if (isActive()) {
                setProperties(new SshProperties());
            } else {
                return;
            }
        }
        else if (!isActive()) {
            properties = null;
            return;
        }
        // Empty text stores null, so no host port is set. Otherwise the typed text is parsed, e.g.
        // "2222" gives 2222, since getPortOrDefault returns non-empty text unchanged.
        properties.setPort(!TextUtils.isEmpty(getPortText()) ? Integer.parseInt(getPortOrDefault()) : null);
        properties.setIdentity(identityEditor.getIdentity());
        agentForwardingEditor.saveConfig();
        moshEditor.applyToConfig();
        identityEditor.updateIdentityFromFields();
    }

    /**
     * Falls back to the SSH default port string resource only when the field is empty.
     */
    private String getPortOrDefault() {
        String string = portEdit.getText().toString();
        if (TextUtils.isEmpty(string)) {
            return this.context.getString(R.string.ssh_port_default_value);
        }
        return string;
    }

    private void hideInheritedTitle() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    public boolean isActive() {
        return isExpanded();
    }

    public void setChainingHostsEnabled(boolean isEnabled) {
        // Chaining hosts can be toggled only for a logged-in user in pro mode, and only after the
        // editor view exists.
        if (AppState.getInstance().isLoggedIn() && AppState.getInstance().isProMode() && chainingHostsEditor != null) {
            chainingHostsEditor.setEnabled(isEnabled);
        }
    }

    public SshProperties getSshProperties() {
        // Saving first makes the returned object match the current fields; the result is null when
        // the section is collapsed.
        savePort();
        return properties;
    }

    private void showInheritedTitle(String inheritedTitle) {
        inheritedPortTitle.setText(inheritedTitle);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews(View view) {
        LinearLayout sshContainer = (LinearLayout) view.findViewById(R.id.expandable_ssh);
        // Must be assigned here, because the base constructor builds the port validator right
        // after initViews returns.
        portEdit = (MaterialEditText) view.findViewById(R.id.ssh_port_edit_text);
        inheritedTitleLayout = view.findViewById(R.id.inherited_title_port_layout);
        inheritedPortTitle = view.findViewById(R.id.inherited_port_title);

        identityEditor = view.findViewById(R.id.ssh_identity_editor_layout);
        identityEditor.setFragmentHost(fragmentManager, group);
        identityEditor.setViewIds(true, R.id.ssh_username_edit_text, R.id.ssh_password_edit_text);
        // Writes straight into properties, which stays null until applyConfig, setProperties or
        // savePort creates it.
        identityEditor.setIdentityChangedListener(identity -> properties.setIdentity(identity));

        chainingHostsEditor = view.findViewById(R.id.ssh_chaining_hosts_editor_layout);
        chainingHostsEditor.setFragmentManager(fragmentManager);

        snippetEditor = view.findViewById(R.id.ssh_snippet_editor_layout);
        snippetEditor.setHostContext(fragmentManager, group);

        proxyEditor = view.findViewById(R.id.ssh_proxy_editor_layout);
        proxyEditor.setHostContext(fragmentManager, group);
        // Proxy and mosh exclude each other in the UI: enabling a proxy hides the mosh editor, and
        // enabling mosh hides the proxy layout below.
        proxyEditor.setOnProxyEnabledListener(enabled -> {
            moshEditor.setVisibility(enabled ? View.GONE : View.VISIBLE);
        });

        environmentVariablesEditor = view.findViewById(R.id.ssh_environment_variables);
        environmentVariablesEditor.setFragmentManager(fragmentManager);

        fontEditor = view.findViewById(R.id.ssh_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(fragmentManager, group);

        charsetEditor = view.findViewById(R.id.ssh_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
        charsetEditor.setUnderlineVisibible(AppState.getInstance().isProMode());

        agentForwardingEditor = view.findViewById(R.id.agent_forwarding_editor_layout);
        moshEditor = view.findViewById(R.id.mosh_editor_layout);
        moshEditor.setOnMoshEnabledListener(enabled -> proxyEditor.setVisibilityProxyLayout(enabled ? View.GONE : View.VISIBLE));

        // clicking a feature editor opens onboarding with that feature's request code
        if (!AppState.getInstance().isProMode()) {
            snippetEditor.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 100));
            agentForwardingEditor.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 101));
            chainingHostsEditor.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 102));
            proxyEditor.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 103));
            environmentVariablesEditor.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 107));
        }
    }

    public void setHostname(String hostname) {
        if (chainingHostsEditor != null)
            chainingHostsEditor.setHost(hostname);
    }

    @Override
    public void applyConfig() {
        // A host without stored SSH settings starts from an empty SshProperties, so each
        // sub-editor below gets a non-null config.
        if (properties == null) {
            properties = new SshProperties();
        }
        Integer port = properties.getPort();
        // A null or 0 port leaves the field empty, so its hint shows the inherited or default
        // port; a port of 2222 is written as "2222".
        if (port != null && properties.getPort() != 0) {
            setPortText(String.format("%s", properties.getPort()));
        }
        snippetEditor.setConfig(properties);
        snippetEditor.setStartupSnippet(properties.getStartupSnippet(), false, false, "");
        proxyEditor.setConfig(properties);
        proxyEditor.setProxy(properties.getProxy(), false, false, "");
        moshEditor.setConfig(properties);
        agentForwardingEditor.setConfig(properties);
        // Visibility is derived from both editors after they load their config. A host with mosh
        // enabled opens with the proxy hidden, and one with a proxy opens with mosh hidden.
        proxyEditor.setVisibilityProxyLayout(moshEditor.isMoshEnabled() ? View.GONE : View.VISIBLE);
        moshEditor.setVisibility(proxyEditor.hasProxyConfigured() ? View.GONE : View.VISIBLE);
        environmentVariablesEditor.setConfig(properties);
        environmentVariablesEditor.setVariables(properties.getEnvironmentVariables());
        // Runs last, once properties is known to be non-null, to normalize the font size and load
        // font, charset and identity.
        super.applyConfig();
    }

    public void applyGroup(GroupDBModel group) {
        inheritedTitle = group != null ? group.getTitle() : "";

        // With no group there is nothing to inherit, so an empty SshProperties supplies the merged
        // values.
        SshProperties sshProperties = group != null
                ? SshHostConfigMerger.collectSshProperties(group.getIdInDatabase())
                : new SshProperties();
        boolean hasPort = sshProperties.getPort() != null;
        // The hint shows the group's merged port, or 22 if there is none. The banner watcher is
        // attached only when a group actually supplies a port. For example, a group port of 2200
        // gives the hint "2200", and the group title shows while the field is empty.
        setInheritedPort(sshProperties.getPort() != null ? sshProperties.getPort() : 22,
                inheritedTitle,
                group != null && hasPort);
        // Clearing the group resets mosh and agent forwarding, releases the identity merge,
        // detaches the watcher and hides the banner, so no group values remain on screen.
        if (group == null) {
            moshEditor.resetToConfig();
            agentForwardingEditor.reset();
            identityEditor.release();
            portEdit.removeTextChangedListener(portTextWatcher);
            hideInheritedTitle();
        } else {
            agentForwardingEditor.setMergedConfig(sshProperties, inheritedTitle);
            moshEditor.setMergeConfig(sshProperties, inheritedTitle);
        }
        // The merged identity, if any, is tagged with the group title before it is handed to the
        // identity editor.
        Identity identity = sshProperties.getIdentity();
        if (identity != null)
            identity.setGroupTitle(inheritedTitle);
        identityEditor.setMergeIdentity(identity);
        identityEditor.setHideShared(hideShared);

        // properties must be non-null here, as it is after applyConfig; the group charset is shown
        // as inherited only when the host has none of its own.
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(sshProperties.getCharset(), true, group != null ? group.getTitle() : null);
        }
        // Font and color come from the group when either the host's font size or its color scheme
        // is unset.
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())) {
            fontEditor.setFontSizeAndColor(sshProperties.getColorScheme(), true, group != null ? group.getTitle() : null);
        }
        snippetEditor.setMergeStartupSnippet(sshProperties.getStartupSnippet());
        snippetEditor.setHideShared(hideShared);
        proxyEditor.setMergeProxy(sshProperties.getProxy());
        proxyEditor.setHideShared(hideShared);
    }

    public void setChainingHost(ChainingHost chainingHost) {
        if (chainingHostsEditor != null)
            chainingHostsEditor.setChainingHost(chainingHost);
    }

    public void setEditedHost(Host host) {
        chainingHostsEditor.setEditedHost(host);
    }

    public void setChainingHostsVisibility(int visibility) {
        if (chainingHostsEditor != null)
            chainingHostsEditor.setVisibility(visibility);
    }

    public void setProperties(SshProperties properties) {
        this.properties = properties;
    }

    private void setInheritedPort(int port, String inheritedTitle, boolean isPortModified) {
        // Stores the title first because the watcher call below reads it.
        this.inheritedTitle = inheritedTitle;
        if (portEdit != null) {
            portEdit.setHint(Integer.toString(port));
            if (isPortModified) {
                portEdit.addTextChangedListener(portTextWatcher);
                // Runs the watcher once by hand, so the banner matches text already in the field
                // instead of waiting for the next edit.
                portTextWatcher.onTextChanged(portEdit.getText(), 0, 0,0);
            }
        }
    }
}
