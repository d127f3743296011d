/*
 * Provides the shared AES-256 encrypt and decrypt steps behind a StringCipher, using one
 * AES256JNCryptor per instance. encrypt turns a string into bytes and hands them to encryptBytes,
 * which subclasses may override to choose other salts. decrypt reverses the process and returns
 * null on any failure instead of throwing. Encryption failures are reported first and then
 * resurface as a NullPointerException carrying the CryptorException message, so callers see an
 * unchecked exception.
 */
package com.server.auditor.ssh.client.crypto;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.utils.logging.ExceptionReporter;
import com.server.auditor.ssh.client.crypto.api.StringCipher;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.Validate;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.PasswordKey;
import org.cryptonode.jncryptor.PasswordKeys;

public abstract class AbstractCryptor implements StringCipher {
    protected final AES256JNCryptor cipher = new AES256JNCryptor();
    /**
     * Only encryptBytes reads this field here, so a subclass that passes null must override
     * encryptBytes.
     */
    protected EncryptionHelper keySource;

    public AbstractCryptor(EncryptionHelper keySource) {
        this.keySource = keySource;
    }

    public byte[] encrypt(String plaintext, SecretKey secretKey, SecretKey hmacKey) {
        Validate.notNull(secretKey, "Secret Key is null");
        Validate.notNull(hmacKey, "Secret HmacKey is null");
        // getBytes uses the platform default charset, as does new String in decrypt; changing one
        // side alone would garble non-ASCII text.
        byte[] bytes = plaintext.getBytes();
        try {
            return encryptBytes(bytes, secretKey, hmacKey);
        } catch (CryptorException e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            e.printStackTrace();
            throw new NullPointerException(e.getMessage());
        }
    }

    protected byte[] encryptBytes(byte[] data, SecretKey secretKey, SecretKey hmacKey) throws CryptorException {
        try {
            // The data key and the HMAC key each get their own salt, and both salts are read from
            // the stored API key on every call.
            return this.cipher.encryptData(data, toCipherKey(secretKey, this.keySource.getKeyStorage().getApiKey().getBase64Salt()), toCipherKey(hmacKey, this.keySource.getKeyStorage().getApiKey().getBase64HMacSalt()));
        } catch (CryptorException e) {
            Crashlytics.logException(e);
            throw new CryptorException("Failed to generate ciphertext.", e);
        }
    }

    protected String decrypt(byte[] data, SecretKey secretKey, SecretKey hmacKey) throws NullPointerException {
        Validate.notNull(secretKey, "Secret Key is null");
        try {
            return new String(this.cipher.decryptData(data, secretKey, hmacKey));
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportExceptionWithMessage(e, "Decrypt String");
            e.printStackTrace();
            return null;
        }
    }

    protected final PasswordKey toCipherKey(SecretKey secretKey, String base64Salt) {
        // With Base64.NO_WRAP, the IV string must be a single line with no line breaks.
        return PasswordKeys.of(secretKey, Base64.decode(base64Salt, Base64.NO_WRAP));
    }
}
