package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import javax.crypto.SecretKey;

/**
 * The account's key material that the encryption helper and the string ciphers read and store:
 * the password-derived keys, the personal key pair with its encryption key, and the team key.
 */
public interface CryptoConfig {

    ApiKey getApiKey();

    SecretKey getCryptoKey();

    void setCryptoKey(SecretKey key);

    SecretKey getHmacKey();

    void setHmacKey(SecretKey key);

    byte[] getEncryptionKey();

    byte[] getPersonalPrivateKey();

    void setPersonalPrivateKey(byte[] key);

    byte[] getPersonalPublicKey();

    void setPersonalPublicKey(byte[] key);

    byte[] getPersonalEncryptionKey();

    void setEncryptedPersonalEncryptionKey(byte[] key);

    boolean hasPersonalKey();

    String getEncryptedKeySet();

    void setEncryptedPrivateKey(String encryptedPrivateKey);

    byte[] getTeamKey();

    void setEncryptedTeamKey(byte[] key);

    byte[] getTeamMemberPublicKey();

    void setTeamPublicKey(byte[] key);

    void setKeysInvalid(boolean invalid);
}
