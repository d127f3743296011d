/*
 * Encrypts and decrypts strings as Base64 text through one of two routes. The first is the
 * personal-key methods of the shared EncryptionHelper. The second is the inherited AbstractCryptor
 * routine, which uses the config's crypto and HMAC keys. Decryption picks the route from the
 * version embedded in the decoded ciphertext. Encryption picks it from whether the config holds a
 * personal key.
 */
package com.server.auditor.ssh.client.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.valmenex.termius.libtermius.crypto.Utils;
import com.server.auditor.ssh.client.app.CryptoConfig;
import com.server.auditor.ssh.client.crypto.api.StringCipher;

public class LegacyStringCipher extends AbstractCryptor implements StringCipher {

    public LegacyStringCipher(EncryptionHelper keySource) {
        super(keySource);
    }

    @Override
    public String encrypt(String value) {
        return encryptValue(value);
    }

    @Override
    public String decrypt(String value) {
        // Any NullPointerException thrown while decrypting is printed and becomes a null result;
        // other exceptions still reach the caller.
        try {
            return decryptValue(value);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected String decryptValue(String value) throws NullPointerException {
        CryptoConfig config = keySource.getKeyStorage();

        // Null or empty input is returned unchanged, before any Base64 decoding.
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        byte[] encryptedData = Base64.decode(value, Base64.DEFAULT);
        // Ciphertext whose embedded version is 4 goes to the personal-key decryptor, and a null
        // from it becomes null; every other version falls to the inherited decrypt with the config
        // keys.
        if (Utils.getVersionFromCiphertext(encryptedData) == 4) {
            byte[] decryptedData = keySource.decryptPersonal(encryptedData);
            if (decryptedData != null) {
                return new String(decryptedData);
            }
            return null;
        } else {
            return super.decrypt(Base64.decode(value, Base64.DEFAULT), config.getCryptoKey(), config.getHmacKey());
        }
    }

    protected String encryptValue(String value) {
        CryptoConfig config = keySource.getKeyStorage();
        // The choice depends on the config, not the input, so a personal key switches all new
        // encryptions to the personal route.
        if (config.hasPersonalKey()) {
            byte[] encryptedData = keySource.encryptPersonal(value.getBytes());
            if (encryptedData != null) {
                return Base64.encodeToString(encryptedData, Base64.DEFAULT);
            }
        } else {
            return Base64.encodeToString(super.encrypt(value, config.getCryptoKey(), config.getHmacKey()), Base64.DEFAULT);
        }

        // Reached only when personal encryption returns null.
        return null;
    }
}
