/*
 * Lists the key algorithms RSA, DSA, ECDSA and ED25519, with NONE for no key.
 */
package com.valmenex.terminal.transport.ssh.keys;

public enum KeyType {
    NONE,
    RSA,
    DSA,
    ECDSA,
    ED25519;
}
