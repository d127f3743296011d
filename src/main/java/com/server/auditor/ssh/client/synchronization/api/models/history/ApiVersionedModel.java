/*
 * Carries a version number that Gson maps to the JSON key "version_code"; the protected field lets
 * subclasses reach it directly.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

public class ApiVersionedModel {
    @SerializedName("version_code")
    protected int mVersionCode;

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }
}
