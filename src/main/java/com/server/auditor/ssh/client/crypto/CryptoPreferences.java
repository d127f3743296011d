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

    /**
     * Values are stored under the key name with "encryption" appended, e.g. "token" is read as
     * "tokenencryption". The default is returned as is when empty, but decrypted when non-empty.
     */
    public String getEncryptedString(String str, String str2) {
        String string = this.preferences.getString(str + "encryption", str2);
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        return decryptString(string, this.context);
    }

    public boolean removeEncrypted(String str) {
        // commit() writes synchronously and returns whether the write succeeded.
        return this.preferences.edit().remove(str + "encryption").commit();
    }
}
