/*
 * Builds the "device" payload for a migration request by pairing the push token held here with
 * device details taken from the TermiusStorage username and from MobileDeviceHelper. The
 * no-argument constructor, setPushToken and the Parcel constructor each finish by creating a new
 * DeviceModel, so the nested push token always matches mPushToken. Only the nested device carries
 * @Expose and a JSON key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

/**
 * Only mPushToken is parcelled; the nested device is rebuilt from TermiusStorage, the helper and
 * Build.BOARD on each construction.
 */
public class MigrationDeviceModel implements Parcelable {

    /**
     * Has no annotation; its value reaches the JSON only through the nested DeviceModel built from
     * it.
     */
    private String mPushToken;

    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel";

    @Expose
    @SerializedName("device")
    private DeviceModel mDeviceModel;

    public MigrationDeviceModel() {
        // getPushToken() is read before any setter can run, so the device gets a null push token
        // here; setPushToken later rebuilds mDeviceModel with the new token.
        updateDeviceModel();
    }

    /**
     * Takes the token, type, OS version and app version from the helper, uses the board name as
     * the sub name, and always marks the device active with "true".
     */
    private void updateDeviceModel() {
        MobileDeviceHelper mDeviceHelper = new MobileDeviceHelper();
        this.mDeviceModel = new DeviceModel(
                TermiusStorage.getInstance().getUsername(),
                android.os.Build.BOARD,
                mDeviceHelper.getToken(),
                getPushToken(),
                mDeviceHelper.getType(),
                mDeviceHelper.getOsVersion(),
                mDeviceHelper.getAppVersion(), "true"
        );
    }

    public String getPushToken() {
        return mPushToken;
    }

    /**
     * The whole device is rebuilt because DeviceModel has no setter for its push token.
     */
    public void setPushToken(String pushToken) {
        this.mPushToken = pushToken;
        updateDeviceModel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mPushToken);
    }

    public static final Parcelable.Creator<MigrationDeviceModel> CREATOR = new Parcelable.Creator<MigrationDeviceModel>() {
        public MigrationDeviceModel createFromParcel(Parcel in) {
            return new MigrationDeviceModel(in);
        }

        public MigrationDeviceModel[] newArray(int size) {
            return new MigrationDeviceModel[size];
        }
    };

    /**
     * Reads the token before building the device, because the DeviceModel below gets it through
     * getPushToken(). The rest repeats what updateDeviceModel does.
     */
    protected MigrationDeviceModel(Parcel parcel) {
        mPushToken = parcel.readString();
        MobileDeviceHelper mDeviceHelper = new MobileDeviceHelper();
        this.mDeviceModel = new DeviceModel(
                TermiusStorage.getInstance().getUsername(),
                android.os.Build.BOARD,
                mDeviceHelper.getToken(),
                getPushToken(),
                mDeviceHelper.getType(),
                mDeviceHelper.getOsVersion(),
                mDeviceHelper.getAppVersion(), "true"
        );
    }
}
