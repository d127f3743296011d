/*
 * String contract implemented by LegacyStringCipher and VersionedStringCipher, both producing
 * Base64 ciphertext.
 */
package com.server.auditor.ssh.client.crypto.api;

public interface StringCipher {
    String encrypt(String value);
    String decrypt(String value);
}
