package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.crypto.Crypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native crypto library's start (libtermius, not available here). The personal
 * data keys that sync uses are derived and applied in Java (PBKDF2 and AES through JNCryptor), so
 * starting needs nothing; the key pair and team key systems are not stood in.
 */
@Implements(value = Crypto.class, isInAndroidSdk = false)
public class ShadowCrypto {
    @Implementation
    protected static boolean Init() {
        return true;
    }
}
