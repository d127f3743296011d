/*
 * Runtime-retained field annotation like Encrypted, which has no default and so requires a
 * DecryptionFallbackMode on every field it marks.
 */
package com.server.auditor.ssh.client.encryption;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EncryptedWithFallback {

  DecryptionFallbackMode decryptionFallback();
}
