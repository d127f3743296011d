/*
 * Describes this device to the server: the constructor sets eight strings once, Gson writes them
 * under snake_case keys, and only the push token can be read from code. For a Parcel the eight
 * values are packed into one string array, and the Parcel constructor unpacks it by position, so
 * both methods must keep the same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceModel implements Parcelable {
    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("sub_name")
    private String mSubName;

    @Expose
    @SerializedName("token")
    private String mToken;

    @Expose
    @SerializedName("push_token")
    private String mPushToken;

    @Expose
    @SerializedName("mobile_type")
    private String mMobileType;

    @Expose
    @SerializedName("os_version")
    private String mOsVersion;

    @Expose
    @SerializedName("app_version")
    private String mAppVersion;

    /**
     * Kept as a string, not a boolean; MigrationDeviceModel passes "true".
     */
    @Expose
    @SerializedName("is_active")
    private String mIsActive;

    /**
     * Bundle key equal to this class's full name, for callers that store a DeviceModel in a
     * Bundle.
     */
    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.DeviceModel";

    public DeviceModel(
            String name,
            String subName,
            String token,
            String pushToken,
            String mobileType,
            String osVersion,
            String appVersion,
            String isActive
    ) {
        this.mName = name;
        this.mSubName = subName;
        this.mToken = token;
        this.mPushToken = pushToken;
        this.mMobileType = mobileType;
        this.mOsVersion = osVersion;
        this.mAppVersion = appVersion;
        this.mIsActive = isActive;
    }

    public String getPushToken() {
        return mPushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Index order: 0 name, 1 sub name, 2 token, 3 push token, 4 mobile type, 5 OS version, 6
        // app version, 7 active flag.
        String[] strings = new String[]{
                mName, mSubName, mToken,
                mPushToken, mMobileType, mOsVersion,
                mAppVersion, mIsActive,
        };

        parcel.writeStringArray(strings);
    }

    public static final Parcelable.Creator<DeviceModel> CREATOR = new Parcelable.Creator<DeviceModel>() {
        public DeviceModel createFromParcel(Parcel in) {
            return new DeviceModel(in);
        }

        public DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    };

    public DeviceModel(Parcel in) {
        // Sized to the eight values that writeToParcel packs, and readStringArray fills this array
        // in place. Adding a field means growing both the array literal in writeToParcel and this
        // length, and adding the new index below.
        String[] strings = new String[8];
        in.readStringArray(strings);
        mName = strings[0];
        mSubName = strings[1];
        mToken = strings[2];
        mPushToken = strings[3];
        mMobileType = strings[4];
        mOsVersion = strings[5];
        mAppVersion = strings[6];
        mIsActive = strings[7];
    }
}
