/*
 * Proxy payload for bulk sync, adding the update time and an identity reference. The constructor
 * resolves that reference against the local identity database, keeping the numeric id when an
 * identity with that remote id is found, or writing a path-like string otherwise. It then clears
 * the reference whenever identities are not synced.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class ProxyBulk extends Proxy {

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    @Expose
    @SerializedName(value = "identity")
    private Object mIdentityId;

    public Object getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Object identityId) {
        mIdentityId = identityId;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public ProxyBulk(String type, String hostname, int port, Long identity, String updateTime,
                     Boolean isShared) {
        super(type, hostname, port, isShared);
        mIdentityId = identity;
        mUpdatedAt = updateTime;
        if (identity != null) {
            IdentityDBModel identityDBModel =
                    (IdentityDBModel) AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByRemoteId(identity);
            // Example: identity 42 with no local row whose remote id is 42 becomes the string
            // "identity_set/42"; when a row is found, the Long 42 is kept.
            if (identityDBModel == null) {
                mIdentityId = String.format("%s/%s", "identity_set", identity);
            }
        }
        // Checked last, so it overrides both forms above; with Gson's default settings the null
        // field is then left out of the JSON.
        if (!SyncServiceHelper.isIdentitySynced()) {
            mIdentityId = null;
        }
    }
}
