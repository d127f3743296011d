/*
 * Carries an email change request: the email and password come from the constructor, and the token
 * is added later through setAuthyToken before Gson writes all three under their snake_case keys.
 * It also crosses a Parcel as three strings, and writeToParcel and the Parcel constructor must
 * both keep the order email, password, token.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChangeEmailModel implements Parcelable {

    public ChangeEmailModel(String email, String password) {
        this.mEmail = email;
        this.mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setAuthyToken(String mAuthyToken) {
        this.mAuthyToken = mAuthyToken;
    }

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    /**
     * Stays null until setAuthyToken runs, and a null written to a Parcel reads back as null.
     */
    @SerializedName("authy_token")
    private String mAuthyToken;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mEmail);
        parcel.writeString(mPassword);
        parcel.writeString(mAuthyToken);
    }

    public static final Parcelable.Creator<ChangeEmailModel> CREATOR = new Parcelable.Creator<ChangeEmailModel>() {
        public ChangeEmailModel createFromParcel(Parcel in) {
            return new ChangeEmailModel(in);
        }

        public ChangeEmailModel[] newArray(int size) {
            return new ChangeEmailModel[size];
        }
    };

    protected ChangeEmailModel(Parcel parcel) {
        mEmail = parcel.readString();
        mPassword = parcel.readString();
        mAuthyToken = parcel.readString();
    }
}
