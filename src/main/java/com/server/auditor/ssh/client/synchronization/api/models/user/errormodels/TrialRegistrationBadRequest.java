/*
 * Error body for trial sign-up. It holds the messages under the JSON key email and carries them
 * across Parcels as a single string list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrialRegistrationBadRequest implements Parcelable {

    @SerializedName("email")
    private List<String> mEmailErrors;

    public TrialRegistrationBadRequest() {
    }

    /**
     * Reads mEmailErrors, which comes from the JSON key email. It returns the first message, for
     * ["x"] that is "x", or null when the list is missing or empty, never an empty string.
     */
    public String getUsernameError() {
        if (mEmailErrors != null && mEmailErrors.size() != 0) {
            return mEmailErrors.get(0);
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
        dest.writeStringList(this.mEmailErrors);
    }

    protected TrialRegistrationBadRequest(Parcel in) {
        this.mEmailErrors = in.createStringArrayList();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<TrialRegistrationBadRequest> CREATOR = new Parcelable.Creator<TrialRegistrationBadRequest>() {
        @Override
        public TrialRegistrationBadRequest createFromParcel(Parcel source) {
            return new TrialRegistrationBadRequest(source);
        }

        @Override
        public TrialRegistrationBadRequest[] newArray(int size) {
            return new TrialRegistrationBadRequest[size];
        }
    };
}
