/*
 * Holds the login flow's values in a ViewModel, so they outlive configuration changes and can be
 * read by the activity and every fragment that shares this instance. Each field has a plain getter
 * and setter with no checks. Nothing here validates or clears a value, so each stays until it is
 * overwritten or the view model is cleared. getStorageRepository reaches out to app-wide storage
 * instead of keeping a field.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;

/**
 * What the login activity and its login and registration fragments share: the start action and
 * stored purchase the activity read, and what the user typed.
 */
public class LoginRegistrationViewModel extends ViewModel {
    private String promoCode;
    private String ssoToken;
    private String authSource;
    /**
     * An Integer rather than an int, so it is null until a value is set.
     */
    private Integer subscriptionId;
    private String otpCode;
    private String email;
    private String password;
    /**
     * False until a setter changes it; userAuth is null until a setter stores one.
     */
    private boolean trialEnabled;
    private UserAuthModel userAuth;

    public String getPromoCode() { return promoCode; }
    public void setPromoCode(String promoCode) { this.promoCode = promoCode; }
    public String getSsoToken() { return ssoToken; }
    public void setSsoToken(String ssoToken) { this.ssoToken = ssoToken; }
    public String getAuthSource() { return authSource; }
    public void setAuthSource(String authSource) { this.authSource = authSource; }
    public Integer getSubscriptionId() { return subscriptionId; }
    public void setSubscriptionId(Integer subscriptionId) { this.subscriptionId = subscriptionId; }
    public String getOtpCode() { return otpCode; }
    public void setOtpCode(String otpCode) { this.otpCode = otpCode; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    /**
     * This one field backs both getPassword and getRegistrationPassword, so setting it changes
     * what both return.
     */
    public void setPassword(String password) { this.password = password; }
    /** Registration sends the password the user set. */
    public String getRegistrationPassword() { return password; }
    public boolean isTrialEnabled() { return trialEnabled; }
    public void setTrialEnabled(boolean trialEnabled) { this.trialEnabled = trialEnabled; }
    public UserAuthModel getUserAuth() { return userAuth; }
    public void setUserAuth(UserAuthModel userAuth) { this.userAuth = userAuth; }
    /**
     * Not stored here: each call fetches the preferences from the TermiusStorage singleton at that
     * moment.
     */
    public AppPreferences getStorageRepository() { return TermiusStorage.getInstance().getPreferences(); }
}
