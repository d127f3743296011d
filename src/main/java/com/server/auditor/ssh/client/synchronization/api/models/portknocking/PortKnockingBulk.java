/*
 * Adds a host reference and an update time to a port-knocking entry for bulk sync requests. The
 * constructor resolves the host the same way RuleBulk does, through the local hosts adapter.
 * setHost lets callers replace the reference afterwards with any object.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class PortKnockingBulk extends PortKnocking {

    @Expose
    @SerializedName("host")
    private Object mHost;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;


    public Object getHost() {
        return this.mHost;
    }

    public void setHost(Object host) {
        this.mHost = host;
    }

    public PortKnockingBulk() {

    }

    public PortKnockingBulk(String label, String knocking, Long hostId, String updatedAt) {
        super(label, knocking);
        // Stores the raw id first; a null hostId skips the lookup below and leaves the host null.
        this.mHost = hostId;
        this.mUpdatedAt = updatedAt;

        if (hostId != null) {
            HostDBModel hostDBModel = (HostDBModel) AdapterRegistry.getInstance()
                    .getHostsDBAdapter().getItemByRemoteId(hostId);
            // A host missing locally is referenced by its set path instead of the plain id
            if (hostDBModel == null) {
                // The host is missing locally, so it is referenced by path: hostId 7 becomes
                // "host_set/7".
                this.mHost = String.format("%s/%s", "host_set", hostId);
            } else {
                this.mHost = hostId;
            }
        }
    }
}
