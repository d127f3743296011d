/*
 * Holds login credentials and an optional two-factor token together with a DeviceModel describing
 * the current device, and carries them through Gson under the JSON keys shown and through Android
 * Parcels. Each constructor builds the DeviceModel from AdapterRegistry's device token,
 * Build.BOARD, and MobileDeviceHelper's token, type, OS version and app version, plus the push
 * token held at that moment. The device model is never written to a Parcel; reading one back
 * rebuilds it from the device the code is running on.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserAuthModel implements Parcelable {

    /**
     * Equals the fully qualified name of this class.
     */
    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel";

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("authy_token")
    private String mAuthyToken;

    @Expose
    @SerializedName("device")
    private DeviceModel mDeviceModel;

    private String mPushToken;

    public UserAuthModel(String mEmail, String mPassword) {
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        // No setter can have run yet, so getPushToken() returns null here and the device model is
        // built with a null push token.
        this.mDeviceModel = new DeviceModel(
                AdapterRegistry.getInstance().getDeviceToken(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true"
        );
    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    public DeviceModel getDeviceModel() {
        return mDeviceModel;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setAuthyToken(String mAuthyToken) {
        this.mAuthyToken = mAuthyToken;
    }

    public void setDeviceModel(DeviceModel mDeviceModel) {
        this.mDeviceModel = mDeviceModel;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public void setPushToken(String mPushToken) {
        this.mPushToken = mPushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mEmail);
        dest.writeString(this.mPassword);
        dest.writeString(this.mAuthyToken);
        dest.writeString(this.mPushToken);
    }

    public UserAuthModel(String mEmail, String mPassword, String mAuthyToken) {
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        this.mAuthyToken = mAuthyToken;
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        // Builds the same device model as the two-argument constructor; the authy token is stored
        // on this object only and is not passed to DeviceModel.
        this.mDeviceModel = new DeviceModel(
                AdapterRegistry.getInstance().getDeviceToken(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true"
        );
    }

    protected UserAuthModel(Parcel in) {
        this.mEmail = in.readString();
        this.mPassword = in.readString();
        this.mAuthyToken = in.readString();
        // mPushToken is read before the device model is built, so unlike the other constructors
        // the rebuilt DeviceModel carries the parceled push token.
        this.mPushToken = in.readString();

        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        this.mDeviceModel = new DeviceModel(
                AdapterRegistry.getInstance().getDeviceToken(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true"
        );
    }

    /**
     * Lets Android recreate instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<UserAuthModel> CREATOR = new Parcelable.Creator<UserAuthModel>() {
        @Override
        public UserAuthModel createFromParcel(Parcel source) {
            return new UserAuthModel(source);
        }

        @Override
        public UserAuthModel[] newArray(int size) {
            return new UserAuthModel[size];
        }
    };
}
