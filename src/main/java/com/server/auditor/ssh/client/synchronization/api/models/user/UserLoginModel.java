/*
 * Carries an email, a password, an optional two-factor token and a push token. Gson serializes
 * them under the keys email, password and authy_token, and the class also travels between Android
 * components as a Parcel. It has the same credential fields as UserAuthModel but no device
 * description, so nothing here reads device state.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserLoginModel implements Parcelable {
    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel";

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("authy_token")
    private String mAuthyToken;

    private String mPushToken;

    public UserLoginModel(String mEmail, String mPassword) {
        this.mEmail = mEmail;
        this.mPassword = mPassword;
    }

    public String getAuthyToken() {
        return mAuthyToken;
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

    /**
     * Leaves mPushToken null, like the two-argument constructor.
     */
    public UserLoginModel(String mEmail, String mPassword, String mAuthyToken) {
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        this.mAuthyToken = mAuthyToken;
    }

    protected UserLoginModel(Parcel in) {
        this.mEmail = in.readString();
        this.mPassword = in.readString();
        this.mAuthyToken = in.readString();
        this.mPushToken = in.readString();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<UserLoginModel> CREATOR = new Parcelable.Creator<UserLoginModel>() {
        @Override
        public UserLoginModel createFromParcel(Parcel source) {
            return new UserLoginModel(source);
        }

        @Override
        public UserLoginModel[] newArray(int size) {
            return new UserLoginModel[size];
        }
    };
}
