/*
 * Maps a device record from JSON: type, OS version, id, active flag, token, name and sub-name,
 * each under its snake_case key, with plain getters and setters. The id and active flag are boxed,
 * so a value absent from the JSON stays null rather than becoming 0 or false.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

public class MobileDeviceBase {

    @SerializedName(value = "mobile_type")
    private String mMobileType;
    @SerializedName(value = "os_version")
    private String mOsVersion;
    @SerializedName(value = "id")
    private Integer mId;
    @SerializedName(value = "is_active")
    private Boolean mIsActive;
    @SerializedName(value = "token")
    private String mToken;
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "sub_name")
    private String mSubName;

    /**
     * Returns null when is_active was absent; unboxing that into a boolean throws
     * NullPointerException.
     */
    public Boolean getActive() {
        return mIsActive;
    }

    /**
     * Like getActive, this may return null, so check for null before unboxing or compare with
     * equals.
     */
    public Integer getId() {
        return mId;
    }

    public String getMobileType() {
        return mMobileType;
    }

    public String getName() {
        return mName;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getSubName() {
        return mSubName;
    }

    public String getToken() {
        return mToken;
    }

    public void setActive(Boolean active) {
        this.mIsActive = active;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setMobileType(String mobileType) {
        this.mMobileType = mobileType;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setOsVersion(String osVersion) {
        this.mOsVersion = osVersion;
    }

    public void setSubName(String subName) {
        this.mSubName = subName;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

}
