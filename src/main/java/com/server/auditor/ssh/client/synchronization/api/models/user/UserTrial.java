/*
 * Builds the trial sign-up request sent through Gson. The email goes out under the key email,
 * although the field and its accessors call it username; the password is given twice, along with a
 * flag for the sync email. All four fields carry @Expose and have setters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserTrial implements Parcelable {

    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    @Expose
    @SerializedName("email")
    private String mUsername;

    @Expose
    @SerializedName("send_sync_email")
    private boolean mSendSyncEmail;

    /**
     * Stores the arguments as given, with no check that the two passwords match or that any value
     * is non-null.
     */
    public UserTrial(String username, String password1, String password2, boolean sendSyncEmail) {
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
        mSendSyncEmail = sendSyncEmail;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isSendSyncEmail() {
        return mSendSyncEmail;
    }

    public void setPassword1(String password1) {
        mPassword1 = password1;
    }

    public void setPassword2(String password2) {
        mPassword2 = password2;
    }

    public void setSendSyncEmail(boolean sendSyncEmail) {
        mSendSyncEmail = sendSyncEmail;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUsername);
        dest.writeString(this.mPassword1);
        dest.writeString(this.mPassword2);
        // The boolean is autoboxed, and writeValue stores it with a type marker, so reading it
        // back needs readValue, not readByte.
        dest.writeValue(this.mSendSyncEmail);
    }

}
