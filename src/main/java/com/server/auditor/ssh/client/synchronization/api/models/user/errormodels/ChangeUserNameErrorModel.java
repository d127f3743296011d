/*
 * Adds the username message list to the authy token error body. The getter gives its first
 * message, or an empty string when none came back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeUserNameErrorModel extends AuthyTokenErrorModel {

    @SerializedName("username")
    private List<String> mUsername;

    public String getUsernameErrorMessage() {
        if (mUsername != null && !mUsername.isEmpty()) {
            return mUsername.get(0);
        } else {
            return "";
        }
    }
}
