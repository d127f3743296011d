package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.crypto.Crypto;
import com.valmenex.termius.libtermius.crypto.CryptoSystem;
import com.valmenex.termius.libtermius.crypto.KeyPair;
import com.valmenex.termius.libtermius.crypto.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native crypto library (libtermius, not available here), done with the JDK's
 * own ciphers. Key pairs are X25519 (public key X.509-encoded, private key PKCS#8); a system
 * made from a pair uses the SHA-256 of the X25519 agreement of its private and public key as
 * AES-256 key, so what is encrypted to a public key opens with the matching private key. A password
 * system derives its key with PBKDF2 (HMAC-SHA256); a team system opens the team key, encrypted to
 * the pair, and ciphers with it. Ciphertexts are 4, 1 (version, kind), a 12-byte nonce, then
 * AES-GCM's output.
 */
@Implements(value = Crypto.class, isInAndroidSdk = false)
public class ShadowCrypto {
    /** Error codes that getLastError reports: bad key material, and data that does not open. */
    static final int ERROR_KEY = 1;
    static final int ERROR_DECRYPT = 2;

    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected static boolean Init() {
        return true;
    }

    static byte[] seal(byte[] key, byte[] data) throws Exception {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return ByteBuffer.allocate(14 + cipher.getOutputSize(data.length))
                .put((byte) 4).put((byte) 1).put(nonce).put(cipher.doFinal(data)).array();
    }

    static byte[] open(byte[] key, byte[] data) throws Exception {
        if (data.length < 30 || data[0] != 4 || data[1] != 1) {
            throw new IllegalArgumentException("not a ciphertext");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 2, 12));
        return cipher.doFinal(data, 14, data.length - 14);
    }

    /** The key that the private key of one pair and the public key of another (or the same) share. */
    static byte[] agree(byte[] privateKey, byte[] publicKey) throws Exception {
        KeyFactory keys = KeyFactory.getInstance("X25519", "SunEC");
        KeyAgreement agreement = KeyAgreement.getInstance("X25519", "SunEC");
        agreement.init(keys.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        agreement.doPhase(keys.generatePublic(new X509EncodedKeySpec(publicKey)), true);
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
    }

    /** A system that ciphers with the given key, or reports the error when there is none. */
    static CryptoSystem system(byte[] key, byte[] privateKey, int error) {
        CryptoSystem system = ReflectionHelpers.callConstructor(CryptoSystem.class);
        ShadowCryptoSystem shadow = Shadow.extract(system);
        shadow.key = key;
        shadow.privateKey = privateKey;
        shadow.lastError = error;
        return system;
    }

    /** The team key, encrypted to the pair, opened; the system ciphers with it. */
    static CryptoSystem team(KeyPair keyPair, byte[] encryptedTeamKey) {
        try {
            byte[] teamKey = open(agree(keyPair.getPrivateKey(), keyPair.getPublicKey()), encryptedTeamKey);
            return system(teamKey, keyPair.getPrivateKey(), 0);
        } catch (Exception e) {
            return system(null, null, ERROR_KEY);
        }
    }

    @Implements(value = Crypto.Systems.class, isInAndroidSdk = false)
    public static class ShadowSystems {
        @Implementation
        protected static CryptoSystem FromPassword(byte[] password, byte[] salt) {
            try {
                char[] chars = new String(password, StandardCharsets.UTF_8).toCharArray();
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                        .generateSecret(new PBEKeySpec(chars, salt, 10000, 256)).getEncoded();
                return system(key, null, 0);
            } catch (Exception e) {
                return system(null, null, ERROR_KEY);
            }
        }

        @Implementation
        protected static CryptoSystem FromKeyPair(KeyPair keyPair) {
            try {
                return system(agree(keyPair.getPrivateKey(), keyPair.getPublicKey()), null, 0);
            } catch (Exception e) {
                return system(null, null, ERROR_KEY);
            }
        }

        @Implementation
        protected static CryptoSystem ForMember(KeyPair keyPair, byte[] encryptedTeamKey) {
            return team(keyPair, encryptedTeamKey);
        }

        /** The owner stores the team key encrypted to its own pair, as a member does. */
        @Implementation
        protected static CryptoSystem ForOwner(KeyPair keyPair, byte[] teamKey) {
            return team(keyPair, teamKey);
        }
    }

    @Implements(value = CryptoSystem.class, isInAndroidSdk = false)
    public static class ShadowCryptoSystem {
        byte[] key;
        byte[] privateKey;
        int lastError;

        @Implementation
        protected byte[] encrypt(byte[] data) {
            try {
                lastError = 0;
                return seal(key, data);
            } catch (Exception e) {
                lastError = ERROR_KEY;
                return null;
            }
        }

        @Implementation
        protected byte[] decrypt(byte[] data) {
            try {
                lastError = 0;
                return open(key, data);
            } catch (Exception e) {
                lastError = key == null ? ERROR_KEY : ERROR_DECRYPT;
                return null;
            }
        }

        /** The team key encrypted to the member: the owner's private key and the member's public key agree. */
        @Implementation
        protected byte[] exchangeSecret(byte[] publicKey) {
            try {
                lastError = 0;
                return seal(agree(privateKey, publicKey), key);
            } catch (Exception e) {
                lastError = ERROR_KEY;
                return null;
            }
        }

        @Implementation
        protected int getLastError() {
            return lastError;
        }

        @Implementation
        protected void dispose() {
            key = null;
            privateKey = null;
        }
    }

    @Implements(value = Utils.class, isInAndroidSdk = false)
    public static class ShadowUtils {
        @Implementation
        protected static KeyPair generateKeyPair() {
            try {
                java.security.KeyPair pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
                return new KeyPair(pair.getPublic().getEncoded(), pair.getPrivate().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected static byte[] generateEncryptionKey() {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            return key;
        }
    }
}
