/*
 * Carries a username change request with an optional token, which is either passed to the
 * two-argument constructor or set later. writeToParcel and the Parcel constructor move the
 * username and then the token, so both must keep that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChangeUsernameModel implements Parcelable {

    /**
     * Leaves the token null; setAuthyToken can supply it before the model is sent.
     */
    public ChangeUsernameModel(String username) {
        this.mUsername = username;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    @SerializedName("username")
    private String mUsername;

    @SerializedName("authy_token")
    private String mAuthyToken;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUsername);
        parcel.writeString(mAuthyToken);
    }

    public static final Parcelable.Creator<ChangeUsernameModel> CREATOR
            = new Parcelable.Creator<ChangeUsernameModel>() {
        public ChangeUsernameModel createFromParcel(Parcel in) {
            return new ChangeUsernameModel(in);
        }

        public ChangeUsernameModel[] newArray(int size) {
            return new ChangeUsernameModel[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote them: username first, then token.
     */
    protected ChangeUsernameModel(Parcel parcel) {
        mUsername = parcel.readString();
        mAuthyToken = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets both values at once, the same as the one-argument constructor followed by
     * setAuthyToken.
     */
    public ChangeUsernameModel(String username, String authyToken) {
        this.mUsername = username;
        this.mAuthyToken = authyToken;
    }
}
