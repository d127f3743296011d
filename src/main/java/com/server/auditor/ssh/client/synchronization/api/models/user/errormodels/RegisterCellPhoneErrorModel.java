/*
 * Error body for registering a phone number, with messages under cellphone and error. Both getters
 * return the first message or an empty string, so neither returns null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

public class RegisterCellPhoneErrorModel {

    @SerializedName("cellphone")
    private String[] mCellPhoneError;

    @SerializedName("error")
    private String[] mError;

    public String getCellPhoneError() {
        return isCellPhoneError() ? mCellPhoneError[0] : "";
    }

    public String getError() {
        if (mError != null && mError.length > 0) {
            return mError[0];
        } else {
            return "";
        }
    }

    public boolean isCellPhoneError() {
        return mCellPhoneError != null && mCellPhoneError.length > 0;
    }
}
