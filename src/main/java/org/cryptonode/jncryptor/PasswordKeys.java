package org.cryptonode.jncryptor;

import javax.crypto.SecretKey;

/**
 * Opens JNCryptor's package-private PasswordKey constructor to the app's cryptors, which pair each
 * of their own keys with a salt read from the crypto settings.
 */
public final class PasswordKeys {
    private PasswordKeys() {
    }

    /**
     * This class sits in JNCryptor's package only to reach PasswordKey's package-private
     * constructor. Moving it out breaks compilation.
     */
    public static PasswordKey of(SecretKey key, byte[] salt) {
        return new PasswordKey(key, salt);
    }
}
