/*
 * Reads and removes encrypted values in the default shared preferences, keeping each under its key
 * plus an "encryption" suffix and decrypting through the inherited DefaultCryptor.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class CryptoPreferences extends DefaultCryptor {
    private Context context;
    private SharedPreferences preferences;

    public CryptoPreferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public String getEncryptedString(String key, String defaultValue) {
        String value = this.preferences.getString(key + "encryption", defaultValue);
        // Null or empty values, an empty default included, come back as they are with no decrypt
        // attempt.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return decryptString(value, this.context);
    }

    public boolean removeEncrypted(String key) {
        return this.preferences.edit().remove(key + "encryption").commit();
    }
}
