/*
 * Builds the body for one chain of hosts sent in a bulk sync request: an optional SSH config
 * reference, an ordered list of host references, the update time and the shared flag. The
 * constructor copies the given ids and then looks each one up in the local database by remote id.
 * Any id with no local match is rewritten as a string reference such as "host_set/42" instead of a
 * plain number. Gson writes the annotated fields under the names given in @SerializedName.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

import java.util.ArrayList;
import java.util.List;

public class ChainHostBulk implements Shareable {

    @SerializedName("hosts_chain")
    @Expose
    private List<Object> mHostIds = new ArrayList<>();

    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;


    public ChainHostBulk() {
    }

    public ChainHostBulk(Long sshConfigID, List<Long> hostsId, String updatedAt,
                         Boolean isShared) {
        mSshConfigId = sshConfigID;
        mHostIds.addAll(hostsId);
        mUpdatedAt = updatedAt;
        this.isShared = isShared;

        DbAdapterAbstract sshConfigDBAdapter = AdapterRegistry.getInstance()
                .getSshConfigDBAdapter();
        DbAdapterAbstract hostDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        // Ids not known on the server are sent as references to the item's set
        SshRemoteConfigDBModel sshRemoteConfigDBModel =
                (SshRemoteConfigDBModel) sshConfigDBAdapter.getItemByRemoteId(sshConfigID);
        if (sshRemoteConfigDBModel == null) {
            mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
        }

        // mHostIds is empty before addAll, so index i here matches index i of hostsId. For
        // example, hostsId [5, 9] with 9 unknown locally yields [5, "host_set/9"].
        for (int i = 0; i < hostsId.size(); i++) {
            Long remoteId = hostsId.get(i);
            HostDBModel hostDBModel = (HostDBModel) hostDBAdapter.getItemByRemoteId(remoteId);
            if (hostDBModel == null) {
                Object id = mHostIds.get(i);
                mHostIds.set(i, String.format("%s/%s", "host_set", id));
            }
        }
    }

    public Object getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Object sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
