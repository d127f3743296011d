/*
 * Supplies a key pair and its public key as raw bytes.
 */
package com.server.auditor.ssh.client.crypto;

import com.valmenex.termius.libtermius.crypto.KeyPair;

public interface KeyPairProvider {
    KeyPair getKeyPair();

    byte[] getPublicKey();
}
