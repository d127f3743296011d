/*
 * Encrypts and decrypts strings as Base64 text through the team methods of the shared
 * EncryptionHelper. Both directions require a non-empty encryption key from its key storage.
 * decrypt turns NullPointerException and IllegalArgumentException into null, so bad Base64 or an
 * unknown header yields null. The RuntimeException for a missing key still reaches the caller.
 */
package com.server.auditor.ssh.client.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.server.auditor.ssh.client.crypto.api.StringCipher;

public class VersionedStringCipher extends AbstractCryptor implements StringCipher {

    public VersionedStringCipher(EncryptionHelper keySource) {
        super(keySource);
    }

    @Override
    public String encrypt(String value) {
        return encryptValue(value);
    }

    @Override
    public String decrypt(String value) {
        try {
            return decryptValue(value);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected String decryptValue(String value) throws NullPointerException {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        byte[] encryptedData = Base64.decode(value, Base64.DEFAULT);

        // Only data whose header the key source accepts is decrypted; anything else raises
        // IllegalArgumentException, which decrypt turns into null.
        if (keySource.hasValidHeader(encryptedData)) {
            byte[] encryptionKey = keySource.getKeyStorage().getEncryptionKey();
            if (encryptionKey != null && encryptionKey.length != 0) {
                byte[] decryptedData = keySource.decryptForTeamMember(encryptedData);
                keySource.getKeyPair();
                if (decryptedData != null) {
                    return new String(decryptedData);
                }
                keySource.getKeyPair();
                return null;
            }
            // decrypt does not catch this plain RuntimeException, so a missing key fails loudly
            // instead of returning null.
            throw new RuntimeException("Encryption key is null or empty");
        } else {
            throw new IllegalArgumentException("cannot decrypt message; unknown version sequence");
        }
    }

    protected String encryptValue(String value) {
        byte[] encryptionKey = keySource.getKeyStorage().getEncryptionKey();
        // Needs the same non-empty key as decryption; a null result from the key source becomes
        // null rather than Base64 text.
        if (encryptionKey != null && encryptionKey.length != 0) {
            byte[] encryptedData = keySource.encryptForTeam(value.getBytes());
            keySource.getKeyPair();
            return encryptedData != null ? Base64.encodeToString(encryptedData, Base64.DEFAULT) : null;
        }
        throw new RuntimeException("Encryption string is empty");
    }
}
