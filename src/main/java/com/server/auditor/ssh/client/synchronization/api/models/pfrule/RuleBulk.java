/*
 * Carries one rule for a bulk sync request, adding a host reference, an update time and a label to
 * the base rule fields. The constructor resolves the host reference through the local hosts
 * adapter, so that registry must be ready when an instance is built. The host field is typed
 * Object because it ends up holding either a number or a string.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class RuleBulk extends RuleWithoutForeign {
    @SerializedName("host")
    private Object mServerId;
    @SerializedName("updated_at")
    public String mUpdatedAt;
    @SerializedName("label")
    @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
    public String mLabel;

    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                    Long hostId, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host);
        if (hostId != null) {
            HostDBModel hostDBModel = (HostDBModel) AdapterRegistry.getInstance()
                    .getHostsDBAdapter().getItemByRemoteId(hostId);
            // A host missing locally is referenced by its set path instead of the plain id
            if (hostDBModel == null) {
                // The host is not found locally, so it is referenced through the set path: hostId
                // 42 gives "host_set/42".
                mServerId = String.format("%s/%s", "host_set", hostId);
            } else {
                // A known host is sent as the bare Long id.
                mServerId = hostId;
            }
        }
        this.mUpdatedAt = updatedAt;
        this.mLabel = label;
    }

    public void clearServerId() {
        this.mServerId = null;
    }

    public Object getServerId() {
        return this.mServerId;
    }
}
