/*
 * Extends the authy token error body with email and password message lists. Each getter gives the
 * first message, or an empty string when the list is absent or empty. Parceling is inherited, so
 * only the authy token messages go into a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeEmailErrorModel extends AuthyTokenErrorModel {

    @SerializedName("email")
    private List<String> mEmail;

    @SerializedName("password")
    private List<String> mPassword;

    public String getEmailErrorMessage() {
        if (mEmail != null && !mEmail.isEmpty()) {
            return mEmail.get(0);
        } else {
            return "";
        }
    }

    public String getPasswordErrorMessage() {
        if (mPassword != null && !mPassword.isEmpty()) {
            return mPassword.get(0);
        } else {
            return "";
        }
    }

}
