/*
 * Proxy payload sent with a change-password request, copying the fields from a ProxyDBModel and
 * adding the server id and a fixed set name.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyChangePasswordModel extends Proxy {

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    /**
     * Final and initialized, so every payload carries this set_name; Gson skips only static and
     * transient fields by default, not final ones.
     */
    @Expose
    @SerializedName(value = "set_name")
    private final String mSetName = "proxycommand_set";

    public ProxyChangePasswordModel(ProxyDBModel proxyDBModel, long idOnServer) {
        super(proxyDBModel);
        mIdOnServer = idOnServer;
    }
}
