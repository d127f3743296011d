/*
 * Encrypts and decrypts Base64 strings with the app's stored secret key, which serves as both the
 * data key and the HMAC key. It passes no key source to AbstractCryptor and instead overrides
 * encryptBytes to salt both keys with the stored default IV. Null or empty input passes through
 * unchanged in both directions.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.CryptorException;

public class DefaultCryptor extends AbstractCryptor {
    public DefaultCryptor() {
        super(null);
    }

    @Override
    public String encrypt(String plaintext) {
        return encryptString(plaintext);
    }

    @Override
    public String decrypt(String ciphertext) {
        return decryptString(ciphertext, TermiusApplication.getTermiusAppContext());
    }

    protected String encryptString(String plaintext) {
        if (TextUtils.isEmpty(plaintext)) {
            return plaintext;
        }
        TermiusStorage storage = TermiusStorage.getInstance();
        // Base64.DEFAULT inserts line breaks into long output, and decryptString decodes with the
        // same flag so the two round-trip.
        return Base64.encodeToString(encrypt(plaintext, storage.getSecretKey(TermiusApplication.getTermiusAppContext()), storage.getSecretKey(TermiusApplication.getTermiusAppContext())), Base64.DEFAULT);
    }

    protected String decryptString(String ciphertext, Context context) {
        if (TextUtils.isEmpty(ciphertext)) {
            return ciphertext;
        }
        TermiusStorage storage = TermiusStorage.getInstance();
        // Malformed Base64 makes decode throw IllegalArgumentException here, outside the catch in
        // decrypt, so that exception reaches the caller.
        return decrypt(Base64.decode(ciphertext, Base64.DEFAULT), storage.getSecretKey(context), storage.getSecretKey(context));
    }

    @Override
    protected byte[] encryptBytes(byte[] data, SecretKey secretKey, SecretKey hmacKey) throws CryptorException {
        try {
            // The IV bytes are encoded to Base64 only because toCipherKey decodes its salt
            // argument back into bytes.
            return this.cipher.encryptData(data, toCipherKey(secretKey, Base64.encodeToString(TermiusStorage.getInstance().getDefaultIv(), Base64.NO_WRAP)), toCipherKey(hmacKey, Base64.encodeToString(TermiusStorage.getInstance().getDefaultIv(), Base64.NO_WRAP)));
        } catch (CryptorException e) {
            Crashlytics.logException(e);
            throw new CryptorException("Failed to generate ciphertext.", e);
        }
    }
}
