/*
 * Error body for a registration request, with message lists under username, platform and error,
 * carried across Parcels by the Parcelable methods. Only the username list has a getter.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationBadRequest implements Parcelable {

    @SerializedName("username")
    private List<String> mUsernameErrors;
    @SerializedName("platform")
    private List<String> mPlatformErrors;
    @SerializedName("error")
    private List<String> mErrors;

    public RegistrationBadRequest() {
    }

    /**
     * Unlike most error models here, returns null instead of an empty string when there is no
     * message, so callers must check for null.
     */
    public String getUsernameError() {
        if (mUsernameErrors != null && mUsernameErrors.size() != 0) {
            return mUsernameErrors.get(0);
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.mUsernameErrors);
        dest.writeStringList(this.mPlatformErrors);
        dest.writeStringList(this.mErrors);
    }

    protected RegistrationBadRequest(Parcel in) {
        this.mUsernameErrors = in.createStringArrayList();
        this.mPlatformErrors = in.createStringArrayList();
        this.mErrors = in.createStringArrayList();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<RegistrationBadRequest> CREATOR = new Parcelable.Creator<RegistrationBadRequest>() {
        @Override
        public RegistrationBadRequest createFromParcel(Parcel source) {
            return new RegistrationBadRequest(source);
        }

        @Override
        public RegistrationBadRequest[] newArray(int size) {
            return new RegistrationBadRequest[size];
        }
    };
}
