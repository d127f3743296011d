/*
 * Builds a host for a bulk upload, turning its SSH config, Telnet config and group ids into
 * references the server can resolve. The constructor passes the plain fields to
 * HostWithoutForeign. Then, for each id, it asks the matching adapter from the AdapterRegistry
 * singleton whether a row holds that id as its server id. The references are typed Object so Gson
 * writes either a number or a string, and each clear method nulls one of them out.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;

/**
 * A host in a bulk upload. Each reference is the server id of the item it names, or
 * "&lt;set&gt;/&lt;local id&gt;" when that item is not on the server yet.
 */
public abstract class HostBulk extends HostWithoutForeign {

    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("telnet_config")
    @Expose
    private Object mTelnetConfigId;

    @SerializedName("group")
    @Expose
    private Object mGroupId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public HostBulk(String address, String title, String osName, String icon, Long sshConfig,
                    Long telnetConfig, Long group, String updatedAt, String interactionDate,
                    Boolean isLegacyBackspace, boolean isShared) {
        super(address, title, osName, icon, interactionDate, isLegacyBackspace, isShared);
        mUpdatedAt = updatedAt;
        // Three database lookups per host, one for each reference.
        AdapterRegistry registry = AdapterRegistry.getInstance();
        mSshConfigId = reference(registry.getSshConfigDBAdapter(), "sshconfig_set", sshConfig);
        mTelnetConfigId = reference(registry.getTelnetConfigDBAdapter(), "telnetconfig_set", telnetConfig);
        mGroupId = reference(registry.getGroupDBAdapter(), "group_set", group);
    }

    private static Object reference(DbAdapterAbstract adapter, String set, Long id) {
        // A null id stays null. An id that some row holds as its server id is sent as a number.
        if (id == null || adapter.getItemByRemoteId(id) != null) {
            return id;
        }
        // Otherwise the id becomes a string reference. For example, group 12 with no row holding
        // server id 12 becomes "group_set/12".
        return String.format("%s/%s", set, id);
    }

    public Object getSshConfigId() {
        return mSshConfigId;
    }

    public Object getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public Object getGroupId() {
        return mGroupId;
    }

    public void clearSshConfigId() {
        mSshConfigId = null;
    }

    public void clearTelnetConfigId() {
        mTelnetConfigId = null;
    }

    public void clearGroupId() {
        mGroupId = null;
    }
}
