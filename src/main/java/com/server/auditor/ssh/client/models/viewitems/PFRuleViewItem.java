/*
 * Holds a read-only snapshot of one port forwarding rule for the rule list. The id, label, type
 * and shared flag are copied from a RuleDBModel when the item is built, beside the given active
 * flag and description. The host-related getters (address, alias, URI, ssh settings) are not
 * copied; they read through to the Host object on every call.
 */
package com.server.auditor.ssh.client.models.viewitems;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.net.URI;

/**
 * A port forwarding rule as its list shows it, with the host it runs on and whether its session
 * is up.
 */
public class PFRuleViewItem {

    private final long mId;
    private final String mLabel;
    private final String mRuleType;
    private final String mDescription;
    private final boolean mShared;
    private final boolean mActive;
    private final Host mHost;

    public PFRuleViewItem(RuleDBModel rule, Host host, boolean active, String description) {
        // Rule fields are copied once here, so later changes to the RuleDBModel don't reach this
        // item.
        mId = rule.getIdInDatabase();
        mLabel = rule.getLabel();
        mRuleType = rule.getType();
        mShared = rule.isShared();
        mActive = active;
        mHost = host;
        mDescription = description;
    }

    public long getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getRuleType() {
        return mRuleType;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isShared() {
        return mShared;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * The address of the host the rule runs on.
     */
    public String getHost() {
        // Reads through to the host on each call, so this getter and the three below need a
        // non-null host.
        return mHost.getHost();
    }

    public String getRemoteAlias() {
        return mHost.getAlias();
    }

    public URI getUri() {
        return mHost.getUri();
    }

    public SshProperties getSafeSshProperties() {
        // Passes on the host's ssh settings, which the caller can use to connect the rule.
        return mHost.getSafeSshProperties();
    }
}
