/*
 * Base sync model for a proxy. When Gson is configured to honour @Expose, it writes only the
 * exposed fields, under their snake_case names, and the hostname is marked @Encrypted. The fields
 * are filled in one of three ways: from raw values, from a ProxyDBModel, or by deserialization
 * through the no-argument constructor. Subclasses add ids, timestamps and identity links on top of
 * these shared fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class Proxy implements Shareable {

    @Expose
    @SerializedName(value = "type")
    public String mType;

    @Encrypted
    @Expose
    @SerializedName(value = "hostname")
    public String mHostname;

    @Expose
    @SerializedName(value = "port")
    public Integer mPort;

    @Expose
    @SerializedName(value = "is_shared")
    private Boolean isShared;

    public String getHostname() {
        return mHostname;
    }

    /**
     * Unboxes mPort, so mPort must be set before this is called; a proxy built by the no-argument
     * constructor and never given a port throws NullPointerException here.
     */
    public int getPort() {
        return mPort;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public String getType() {
        return mType;
    }

    public void setHostname(String hostname) {
        mHostname = hostname;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setType(String type) {
        mType = type;
    }

    public Proxy() {
    }

    public Proxy(String type, String hostname, int port, Boolean isShared) {
        // Only this constructor lowercases the type, so "SOCKS" is stored as "socks"; setType and
        // the ProxyDBModel constructor store the value as given.
        mType = type.toLowerCase();
        mHostname = hostname;
        mPort = port;
        this.isShared = isShared;
    }

    public Proxy(ProxyDBModel proxyDBModel) {
        mType = proxyDBModel.getType();
        mHostname = proxyDBModel.getHost();
        mPort = proxyDBModel.getPort();
        this.isShared = proxyDBModel.isShared();
    }
}
