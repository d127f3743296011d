/*
 * Holds the username, label and password shared by every identity model, each marked for
 * encryption, plus a nullable shared flag exposed through Shareable. Subclasses add ids, keys and
 * timestamps.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

abstract public class IdentityWithoutForeign implements Shareable {

    @Encrypted
    @Expose
    @SerializedName("username")
    public String mUsername;

    @Encrypted
    @Expose
    @SerializedName("label")
    public String mLabel;

    @Encrypted
    @Expose
    @SerializedName("password")
    public String mPassword;

    /**
     * A boxed Boolean, so null is possible and is passed back unchanged by getShared.
     */
    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    public String getLabel() {
        return mLabel;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Stores each argument as given, with no null checks.
     */
    public IdentityWithoutForeign(String username, String label, String password, Boolean isShared) {
        mUsername = username;
        mLabel = label;
        mPassword = password;
        this.isShared = isShared;
    }

    /**
     * Lets Gson and subclasses build an empty identity.
     */
    public IdentityWithoutForeign() {
    }
}
