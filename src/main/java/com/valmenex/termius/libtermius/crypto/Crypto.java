package com.valmenex.termius.libtermius.crypto;

/**
 * Entry to the native crypto library: Init prepares it, and Systems makes the ciphers used for
 * the synced data, from a password, a key pair, or a key pair with a team key.
 */
public final class Crypto {
    static {
        // Same library as the pty helpers; a second load in the same process is ignored.
        System.loadLibrary("termius");
    }

    private Crypto() {
    }

    /**
     * Returns false when the library cannot be used.
     */
    public static native boolean Init();

    public static final class Systems {
        /**
         * Holds static factories only and is never instantiated.
         */
        private Systems() {
        }

        /**
         * Symmetric cipher with a key derived from the password and salt.
         */
        public static native CryptoSystem FromPassword(byte[] password, byte[] salt);

        /**
         * Encrypts to the key pair's own public key and decrypts with its private key.
         */
        public static native CryptoSystem FromKeyPair(KeyPair keyPair);

        /**
         * Cipher of a team member: the team key, encrypted to the member, is opened with the
         * member's key pair.
         */
        public static native CryptoSystem ForMember(KeyPair keyPair, byte[] encryptedTeamKey);

        /**
         * Wraps the raw key bytes in a KeyPair, which keeps the arrays without copying them.
         */
        public static CryptoSystem ForMember(byte[] publicKey, byte[] privateKey, byte[] encryptedTeamKey) {
            return ForMember(new KeyPair(publicKey, privateKey), encryptedTeamKey);
        }

        /**
         * Cipher of a team owner, who holds the team key encrypted to the own pair, as stored, and
         * shares it with a member through exchangeSecret.
         */
        public static native CryptoSystem ForOwner(KeyPair keyPair, byte[] teamKey);
    }
}
