/*
 * Holds the server's login reply: Gson fills the API key from the "credentials" key, while the
 * username is set by the caller through the constructor or the setter. Only the username travels
 * through a Parcel, so a copy rebuilt by CREATOR has a null API key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

public class AuthResponseModel implements Parcelable {
    public AuthResponseModel(String username) {
        this.mUsername = username;
    }

    public ApiKey getApiKey() {
        return mApiKey;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Expose
    @SerializedName("credentials")
    private ApiKey mApiKey;
    /**
     * Has no Gson annotations; code fills it, not the "credentials" response.
     */
    private String mUsername;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes one string; the Parcel constructor below reads that same single string back.
        parcel.writeString(mUsername);
    }

    public static final Parcelable.Creator<AuthResponseModel> CREATOR = new Parcelable.Creator<AuthResponseModel>() {
        public AuthResponseModel createFromParcel(Parcel in) {
            return new AuthResponseModel(in);
        }

        public AuthResponseModel[] newArray(int size) {
            return new AuthResponseModel[size];
        }
    };

    public AuthResponseModel(Parcel in) {
        mUsername = in.readString();
    }
}
