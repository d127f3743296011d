/*
 * Base class for the fields that every rule model shares: type, bound address, local and remote
 * ports, and the host name, which is marked @Encrypted. It holds no foreign references such as a
 * host link; subclasses add those. It can be built empty, from plain values, or by copying from a
 * RuleDBModel, and the setters let callers change fields afterwards.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public abstract class RuleWithoutForeign {

    @Expose
    @SerializedName("pf_type")
    public String mType;
    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;
    /**
     * The ports are Integer rather than int, so a missing port stays null instead of becoming 0.
     */
    @Expose
    @SerializedName("local_port")
    private Integer mLocalPort;
    @Expose
    @SerializedName("remote_port")
    private Integer mRemotePort;
    @Expose
    @SerializedName("hostname")
    @Encrypted
    public String mHost;

    public String getBoundAddress() {
        return this.mBoundAddress;
    }

    public String getHost() {
        return this.mHost;
    }

    public Integer getLocalPort() {
        return this.mLocalPort;
    }

    public Integer getRemotePort() {
        return this.mRemotePort;
    }

    public String getType() {
        return this.mType;
    }

    public void setBoundAddress(String boundAddress) {
        this.mBoundAddress = boundAddress;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public void setLocalPort(Integer localPort) {
        this.mLocalPort = localPort;
    }

    public void setRemotePort(Integer remotePort) {
        this.mRemotePort = remotePort;
    }

    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Called implicitly by RuleFullData and by the no-argument RuleChangePasswordModel
     * constructor, and leaves every field null.
     */
    public RuleWithoutForeign() {
    }


    /**
     * The fields are stored as given, with no validation.
     */
    public RuleWithoutForeign(String type, String boundAddress, Integer localPort, Integer remotePort, String host) {
        this.mType = type;
        this.mBoundAddress = boundAddress;
        this.mLocalPort = localPort;
        this.mRemotePort = remotePort;
        this.mHost = host;
    }

    /**
     * Copies the same five fields from the model, which must not be null.
     */
    public RuleWithoutForeign(RuleDBModel ruleDBModel) {
        this.mType = ruleDBModel.getType();
        this.mBoundAddress = ruleDBModel.getBoundAddress();
        this.mLocalPort = ruleDBModel.getLocalPort();
        this.mRemotePort = ruleDBModel.getRemotePort();
        this.mHost = ruleDBModel.getHost();
    }
}
