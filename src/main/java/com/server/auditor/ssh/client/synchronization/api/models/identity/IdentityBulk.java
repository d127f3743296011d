/*
 * Carries one identity in a bulk sync request, adding an ssh key reference, a visibility flag and
 * an update time to the username, label and password held by the parent. The constructor looks the
 * key id up through the registry's ssh key adapter, so that registry must be ready before any
 * instance is built.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityBulk extends IdentityWithoutForeign {

    @Expose
    @SerializedName("ssh_key")
    private Object mSshKeyId;

    /**
     * Transient, so Gson skips it; it only records whether the reference was rewritten into a
     * path.
     */
    private transient boolean mLocalSshKey;

    @Expose
    @SerializedName("is_visible")
    public boolean mIsVisible;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public IdentityBulk(String username, String label, String password, Long sshKeyId,
                        String updatedDate, boolean isVisible, Boolean isShared) {
        super(username, label, password, isShared);
        mSshKeyId = sshKeyId;
        mLocalSshKey = false;
        mIsVisible = isVisible;
        mUpdatedAt = updatedDate;

        if (sshKeyId != null) {
            // A key unknown on the server is referenced by its path in the ssh key set
            SshKeyDBModel key = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByRemoteId(sshKeyId);
            // A null result means no local key row carries this remote id.
            if (key == null) {
                // Example: id 42 with no matching row becomes "sshkeycrypt_set/42" and the key is
                // marked local.
                mSshKeyId = String.format("%s/%s", "sshkeycrypt_set", mSshKeyId);
                mLocalSshKey = true;
            }
        }
    }

    /**
     * Drops the key reference entirely; with a null field and no serializeNulls setting, Gson
     * omits ssh_key.
     */
    public void clearSshKeyId() {
        mSshKeyId = null;
        mLocalSshKey = false;
    }

    public Object getSshKeyId() {
        return mSshKeyId;
    }
}
