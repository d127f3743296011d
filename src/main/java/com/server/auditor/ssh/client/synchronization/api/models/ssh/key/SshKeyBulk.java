/*
 * Adds the updated_at timestamp to the SSH key fields, so each bulk sync item carries the time it
 * was last changed; the string is stored as given.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshKeyBulk extends SshKey {
    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public SshKeyBulk(String label, String passphrase, String privateKey, String publicKey, String updatedAt) {
        super(label, passphrase, privateKey, publicKey);

        mUpdatedAt = updatedAt;
    }
}
