/*
 * Field-only marker annotation, retained at runtime so that reflection can find the fields flagged
 * as encrypted.
 */
package com.server.auditor.ssh.client.encryption;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypted {
}
