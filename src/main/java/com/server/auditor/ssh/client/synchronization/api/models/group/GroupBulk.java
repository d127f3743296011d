/*
 * Builds the bulk sync body for one group: its label and shared flag from the base class, plus
 * references to an SSH config, a telnet config and a parent group. Each non-null reference is
 * looked up by remote id in its local table. One with no local match is replaced by a string such
 * as "group_set/17". getParentId turns either form back into a Long, and the clear methods let a
 * caller drop a reference after construction.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

public class GroupBulk extends GroupWithoutForeign implements IParentGroup {

    /**
     * Typed as Object rather than Long because it holds either a Long id or a prefixed string
     * reference; the same holds for the next two fields.
     */
    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("telnet_config")
    @Expose
    private Object mTelnetConfigId;

    @SerializedName("parent_group")
    @Expose
    private Object mGroupId;

    private Long mCurrentId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public GroupBulk() {
    }

    public GroupBulk(String label,
                     Long sshConfigId,
                     Long telnetConfigId,
                     Long groupId,
                     String updatedAt,
                     boolean isShared) {
        super(label, isShared);
        mUpdatedAt = updatedAt;

        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;

        if (groupId != null) {
            mGroupId = groupId;
        } else {
            mGroupId = null;
        }

        mCurrentId = groupId;

        // Ids not known on the server are sent as references to the item's set
        if (sshConfigId != null) {
            // The lookup runs only for a non-null id, so a group with no SSH config keeps a null
            // reference and touches no adapter.
            DbAdapterAbstract sshConfigDBAdapter = AdapterRegistry.getInstance()
                    .getSshConfigDBAdapter();
            SshRemoteConfigDBModel sshRemoteConfigDBModel =
                    (SshRemoteConfigDBModel) sshConfigDBAdapter.getItemByRemoteId(sshConfigId);
            if (sshRemoteConfigDBModel == null) {
                mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
            }
        }

        // Same check for the telnet config, with the "telnetconfig_set" prefix.
        if (telnetConfigId != null) {
            DbAdapterAbstract sshConfigDBAdapter = AdapterRegistry.getInstance()
                    .getTelnetConfigDBAdapter();
            TelnetRemoteConfigDBModel sshRemoteConfigDBModel =
                    (TelnetRemoteConfigDBModel) sshConfigDBAdapter.getItemByRemoteId(telnetConfigId);
            if (sshRemoteConfigDBModel == null) {
                mTelnetConfigId = String.format("%s/%s", "telnetconfig_set",
                        mTelnetConfigId);
            }
        }

        // Parent group check, with the "group_set" prefix; mCurrentId above was set before this
        // and stays a plain Long.
        if (groupId != null) {
            DbAdapterAbstract groupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
            GroupDBModel remoteId = (GroupDBModel) groupDBAdapter.getItemByRemoteId(groupId);
            if (remoteId == null) {
                mGroupId = String.format("%s/%s", "group_set", mGroupId);
            }
        }
    }

    public void clearParentGroupId() {
        mGroupId = null;
    }

    public void clearSshConfigId() {
        mSshConfigId = null;
    }

    public void clearTelnetConfigId() {
        mTelnetConfigId = null;
    }

    public Object getGroupId() {
        return mGroupId;
    }

    public Object getSshConfigId() {
        return mSshConfigId;
    }

    public Object getTelnetConfigId() {
        return mTelnetConfigId;
    }

    @Override
    public Long currentId() {
        return mCurrentId;
    }

    @Override
    public Long parentGroupId() {
        return getParentId();
    }

    /**
     * Recovers the numeric parent id from either form of mGroupId. Null stays null, a Long is
     * returned as is, and a string is parsed after its last slash. For example, "group_set/17" has
     * its slash at index 9, so substring(10) gives "17" and the result is 17.
     */
    public Long getParentId() {
        if (mGroupId == null) {
            return null;
        } else if (mGroupId instanceof Long) {
            return (Long)mGroupId;
        } else {
            String parentIdStr = (String)mGroupId;
            int slashIndex = parentIdStr.lastIndexOf("/");
            return Long.parseLong(parentIdStr.substring(slashIndex+1, parentIdStr.length()));
        }
    }
}
