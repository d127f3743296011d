/*
 * Single-method callback that accepts a javax.crypto SecretKey and returns nothing.
 */
package com.server.auditor.ssh.client.crypto.api;

import javax.crypto.SecretKey;

public interface SecretKeyConsumer {
  void accept(SecretKey key);
}
