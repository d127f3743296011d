package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A refused log in: the two-factor token errors, and the messages that say why the credentials
 * were refused. toString gives those messages, one a line.
 */
public class UserLoginErrorModel extends AuthyTokenErrorModel {

    @SerializedName("non_field_errors")
    private List<String> mNonFieldErrors;

    @SerializedName("detail")
    private String mDetail;

    /**
     * True when the server refused the log in because of too many tries: its throttling detail
     * says the request was throttled.
     */
    public boolean isAuthBlocked() {
        // Locale.ROOT keeps the lower-casing the same in every locale; under a Turkish locale "I"
        // would not become "i". Any detail that contains "throttled" counts.
        return mDetail != null && mDetail.toLowerCase(java.util.Locale.ROOT).contains("throttled");
    }

    public String getDetail() {
        return mDetail;
    }

    @Override
    public String toString() {
        // Field errors come before the detail, and an empty list counts as absent. With neither,
        // toString gives "" and never null.
        if (mNonFieldErrors != null && !mNonFieldErrors.isEmpty()) {
            return TextUtils.join("\n", mNonFieldErrors);
        }
        return mDetail != null ? mDetail : "";
    }
}
