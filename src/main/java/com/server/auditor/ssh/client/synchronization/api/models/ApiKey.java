/*
 * Holds account API credentials that Gson fills from JSON and Android passes between components as
 * a Parcel, with the two salts kept by CryptoSpec. The key is read from the "token" field, falling
 * back to the "key" field when the token is null or empty, and getAuthorization joins the username
 * and that key with a colon. Parcels carry the salts, then the token, username and personal key
 * set; the "key" field is not parcelled, so a rebuilt copy only has the token.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.keystorage2.ApiKeyStorage;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;

public class ApiKey extends CryptoSpec {

    public static final Creator<ApiKey> CREATOR = new Creator<ApiKey>() {
        @Override
        public ApiKey createFromParcel(Parcel in) {
            return new ApiKey(in);
        }

        @Override
        public ApiKey[] newArray(int size) {
            return new ApiKey[size];
        }
    };

    @SerializedName(value = "key")
    @Expose
    private String mOldKey;
    @SerializedName(value = "token")
    @Expose
    private final String mKey;
    @SerializedName(value = "personal_keyset")
    @Expose
    private EncryptedPersonalKeySet mPersonalKeySet;
    private String mUsername;

    public ApiKey(String username, String key, String base64Salt, String base64HmacSalt) {
        super();
        mUsername = username;
        mKey = key;
        setBase64Salt(base64Salt);
        setBase64HmacSalt(base64HmacSalt);
    }

    /**
     * Reads in the exact order writeToParcel writes, after the superclass constructor has consumed
     * both salts.
     */
    public ApiKey(Parcel in) {
        super(in);
        mKey = in.readString();
        mUsername = in.readString();
        mPersonalKeySet = (EncryptedPersonalKeySet) in.readValue(EncryptedPersonalKeySet.class.getClassLoader());
    }

    public String getAuthorization() {
        // For username "u" and key "k" this gives "u:k"; a null username yields "null:k".
        return String.format("%s:%s", mUsername, getKey());
    }

    public String getKey() {
        // TextUtils.isEmpty treats null and "" alike, so either one selects the "key" field.
        return TextUtils.isEmpty(mKey) ? mOldKey : mKey;
    }

    public EncryptedPersonalKeySet getPersonalKeySet() {
        return mPersonalKeySet;
    }

    public String getUsername() {
        return mUsername;
    }

    public void saveApiKey(SecureStorage secureStorage) {
        ApiKeyStorage.INSTANCE.saveApiKey(secureStorage, ApiKey.this);
    }

    public void setPersonalKeySet(EncryptedPersonalKeySet personalKeySet) {
        mPersonalKeySet = personalKeySet;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mKey);
        dest.writeString(mUsername);
        dest.writeValue(mPersonalKeySet);
    }
}
