/*
 * Holds the old and new password text for the change-password screen in an androidx ViewModel, so
 * both values survive configuration changes; each starts as an empty string.
 */
package com.server.auditor.ssh.client.app.changepassword;

import androidx.lifecycle.ViewModel;

public final class ChangePasswordViewModel extends ViewModel {

    public ChangePasswordViewModel() {
        oldPassword = "";
        newPassword = "";
    }

    private String oldPassword;

    private String newPassword;

    public final void setNewPassword(String value) {
        newPassword = value;
    }

    public final void setOldPassword(String value) {
        oldPassword = value;
    }

    public final String getNewPassword() {
        return newPassword;
    }

    public final String getOldPassword() {
        return oldPassword;
    }
}
