package com.server.auditor.ssh.client.crypto.keystore;

import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.CryptoHelper;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Stores values encrypted with a 3072-bit RSA key pair held in the Android key store (for devices
 * before Android M), under hashed key names. One value can hold at most 373 bytes. initialize
 * must be called before use.
 */
public final class RsaKeyStoreStorage extends SecureStorage {

    private static final String KEY_ALIAS = "termius_secret_key_pair_api21_v1";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final KeyStore keyStore;
    private final AppPreferences repository;
    private KeyStore.PrivateKeyEntry keyEntry;

    public RsaKeyStoreStorage(KeyStore keyStore, AppPreferences repository) {
        this.keyStore = keyStore;
        this.repository = repository;
    }

    /**
     * Makes the key pair on first use (its certificate valid for 20 years) and checks that it can
     * encrypt.
     */
    @Override
    public void initialize() throws java.security.InvalidAlgorithmParameterException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
            java.security.NoSuchProviderException, java.security.UnrecoverableEntryException {
        if (!keyStore.isKeyEntry(KEY_ALIAS)) {
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 20);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(TermiusApplication.getTermiusAppContext())
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setKeySize(3072)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .build());
            generator.genKeyPair();
        }
        keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        try {
            cipher(Cipher.ENCRYPT_MODE);
        } catch (GeneralSecurityException e) {
            throw new KeystoreException("The key store key pair cannot encrypt: " + e.getMessage());
        }
    }

    @Override
    public AppPreferences getRepository() {
        return repository;
    }

    @Override
    public void put(String key, byte[] value) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(value);
            repository.edit().putString(CryptoHelper.hashSecret(key), Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new KeystoreException("Encryption failed: " + e.getMessage());
        }
    }

    /**
     * A missing, empty or undecryptable value gives defaultValue.
     */
    @Override
    public byte[] get(String key, byte[] defaultValue) {
        String stored = repository.getString(CryptoHelper.hashSecret(key), "");
        if (stored == null || stored.isEmpty()) {
            return defaultValue;
        }
        try {
            return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.NO_WRAP));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public void remove(String key) {
        repository.edit().remove(CryptoHelper.hashSecret(key)).apply();
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, keyEntry.getCertificate().getPublicKey());
        } else {
            cipher.init(mode, keyEntry.getPrivateKey());
        }
        return cipher;
    }
}
