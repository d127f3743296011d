/*
 * Contract for models that encrypt and decrypt their own string values in place with a given
 * StringCipher.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.crypto.api.StringCipher;

public interface Encryptable {

    void decrypt(StringCipher decryptor);

    void encrypt(StringCipher encryptor);

}
