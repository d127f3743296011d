/*
 * Lists the two values EncryptedWithFallback's decryptionFallback can take: CLEAR or UNCHANGED.
 */
package com.server.auditor.ssh.client.encryption;

public enum DecryptionFallbackMode {

  CLEAR,
  UNCHANGED
}
