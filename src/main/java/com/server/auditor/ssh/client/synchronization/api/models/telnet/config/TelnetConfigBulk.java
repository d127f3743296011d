/*
 * Adds the identity reference and update time to the shared telnet settings for a bulk sync
 * payload. The constructor sends a known identity as its id and an unknown one as a set-prefixed
 * string. It drops the identity entirely when identities are not being synced.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class TelnetConfigBulk extends TelnetConfigWithoutForeign {

    @SerializedName("identity")
    @Expose
    private Object mIdentityId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    /**
     * Here cursorBlink comes before charset, the reverse of the superclass constructor, so callers
     * must follow this signature.
     */
    public TelnetConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean cursorBlink, String charset,
                           Long identity, String updateAt, boolean isShared) {
        super(colorScheme, port, fontSize, charset, cursorBlink, isShared);
        mIdentityId = identity;
        mUpdatedAt = updateAt;

        if (identity != null) {
            final IdentityDBModel identityDBModel = (IdentityDBModel) AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByRemoteId(identity);
            // For example, identity 7 with no local row becomes "identity_set/7"; the sync check
            // below runs last, so it clears even this string.
            if (identityDBModel == null) {
                mIdentityId = String.format("%s/%s", "identity_set", identity);
            }
        }
        // The identity reference is only sent when identities are synced
        if (!SyncServiceHelper.isIdentitySynced()) {
            mIdentityId = null;
        }
    }

    public void clearIdentityId() {
        mIdentityId = null;
    }

    public Object getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Object keyId) {
        this.mIdentityId = keyId;
    }

}
