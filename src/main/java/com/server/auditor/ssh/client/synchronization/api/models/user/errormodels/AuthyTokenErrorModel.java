/*
 * Gson model of an error body whose authy_token key holds a list of messages. It tells whether a
 * request failed for lack of a two-factor code, and the other error models in this package extend
 * it with their own fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AuthyTokenErrorModel implements Parcelable {

    private static final String AUTHY_CODE_REQUIRED = "This field is required.";

    @SerializedName("authy_token")
    private String[] mAuthyErrors;

    public AuthyTokenErrorModel() {
    }

    /**
     * Returns the first message without any check. A null array throws NullPointerException and an
     * empty one throws ArrayIndexOutOfBoundsException, so call isAuthyCode() first.
     */
    public String getAuthyError() {
        return mAuthyErrors[0];
    }

    public String[] getAuthyTokenErrorDetails() {
        return mAuthyErrors;
    }

    /**
     * Scans the messages for the fixed text as a substring and stops at the first hit. For ["This
     * field is required."] it returns true; for a null or empty array it returns false.
     */
    public boolean isAuthiCodeRequired() {
        boolean isAuthiCodeRequired = false;
        if (mAuthyErrors != null && mAuthyErrors.length > 0) {
            for (String errorMessage : mAuthyErrors) {
                if (errorMessage.contains(AUTHY_CODE_REQUIRED)) {
                    isAuthiCodeRequired = true;
                    break;
                }
            }
        }
        return isAuthiCodeRequired;
    }

    /**
     * True when the server sent at least one authy_token message, whatever its text.
     */
    public boolean isAuthyCode() {
        return mAuthyErrors != null && mAuthyErrors.length > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array is written so that createStringArray reads it back as null.
        dest.writeStringArray(this.mAuthyErrors);
    }

    protected AuthyTokenErrorModel(Parcel in) {
        this.mAuthyErrors = in.createStringArray();
    }

    public static final Creator<AuthyTokenErrorModel> CREATOR = new Creator<AuthyTokenErrorModel>() {
        @Override
        public AuthyTokenErrorModel createFromParcel(Parcel source) {
            return new AuthyTokenErrorModel(source);
        }

        @Override
        public AuthyTokenErrorModel[] newArray(int size) {
            return new AuthyTokenErrorModel[size];
        }
    };
}
