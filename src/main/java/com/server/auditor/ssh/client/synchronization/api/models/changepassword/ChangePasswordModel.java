/*
 * Request body for changing the account password. It holds both passwords, the salt and HMAC salt
 * as Base64 strings, a list of objects sent under "objects", an optional one-time auth token and
 * an optional personal key set. Fields carry @SerializedName but no @Expose, so Gson writes them
 * under those names only when it is not limited to exposed fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest;

import java.util.List;

public class ChangePasswordModel {
    @SerializedName("new_password")
    private String mNewPassword;

    @SerializedName("old_password")
    private String mOldPassword;

    @SerializedName("salt")
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;

    /**
     * Declared as List<Object>, so items of differing model types can travel in one request.
     */
    @SerializedName("objects")
    private List<Object> mListReEncryptionObject;

    @SerializedName("authy_token")
    private String mAuthyToken;

    @SerializedName("personal_keyset")
    private EncryptedPersonalKeySetRequest mPersonalKeySet;

    /**
     * Leaves every field null.
     */
    public ChangePasswordModel() {
    }

    /**
     * Lets the token be added after construction, for example to a body built with the
     * five-argument constructor.
     */
    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    public ChangePasswordModel(String newPassword, String oldPassword, List<Object> listReEncryptionObject,
                               String base64Salt, String base64HMacSalt) {
        this.mNewPassword = newPassword;
        this.mOldPassword = oldPassword;
        this.mBase64Salt = base64Salt;
        this.mBase64HMacSalt = base64HMacSalt;
        this.mListReEncryptionObject = listReEncryptionObject;

    }

    /**
     * Chains to the five-argument constructor first, then adds the token and key set, which that
     * constructor leaves null.
     */
    public ChangePasswordModel(String newPassword, String oldPassword, List<Object> listReEncryptionObject,
                               String base64Salt, String base64HMacSalt, String aOtpAuthToken,
                               EncryptedPersonalKeySetRequest personalKeySet) {
        this(newPassword, oldPassword, listReEncryptionObject, base64Salt, base64HMacSalt);
        mAuthyToken = aOtpAuthToken;
        mPersonalKeySet = personalKeySet;
    }
}
