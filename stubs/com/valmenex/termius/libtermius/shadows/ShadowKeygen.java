package com.valmenex.termius.libtermius.shadows;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.io.resource.PathResource;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native SSH core's key tools (libtermius, not available here): keys are made,
 * read and written in OpenSSH's formats by Apache MINA SSHD.
 */
@Implements(value = Keygen.class, isInAndroidSdk = false)
public class ShadowKeygen {
    private static final String PUTTY_HEADER = "PuTTY-User-Key-File-";

    /** Reads the key pairs of a private key; a needed passphrase that is missing or wrong fails. */
    static List<KeyPair> loadKeyPairs(String privateKey, String passphrase) throws Exception {
        FilePasswordProvider password = (session, resource, index) -> passphrase;
        List<KeyPair> keyPairs = new ArrayList<>();
        for (KeyPair keyPair : SecurityUtils.loadKeyPairIdentities(null, new PathResource(Paths.get("key")),
                new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)), password)) {
            keyPairs.add(keyPair);
        }
        return keyPairs;
    }

    private static SshKey toSshKey(KeyPair keyPair, Keygen.IKeygenOptions options) throws Exception {
        OpenSSHKeyEncryptionContext encryption = null;
        String comment = options != null ? options.getComment() : "";
        if (options != null && !TextUtils.isEmpty(options.getPassword())) {
            encryption = new OpenSSHKeyEncryptionContext();
            encryption.setPassword(options.getPassword());
            encryption.setCipherName(OpenSSHKeyEncryptionContext.AES);
            encryption.setCipherMode("CTR");
            int encoding = options.getEncoding();
            encryption.setCipherType(encoding == Keygen.IKeygenOptions.KEY_ENCODING_AES128 ? "128"
                    : encoding == Keygen.IKeygenOptions.KEY_ENCODING_AES192 ? "192" : "256");
            if (options.getRounds() > 0) {
                encryption.setKdfRounds(options.getRounds());
            }
        }
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, comment, encryption, privateKey);
        String publicKey = PublicKeyEntry.toString(keyPair.getPublic())
                + (TextUtils.isEmpty(comment) ? "" : " " + comment);
        return new SshKey(sshKeyType(KeyUtils.getKeyType(keyPair)), KeyUtils.getFingerPrint(keyPair.getPublic()), publicKey,
                privateKey.toString(StandardCharsets.UTF_8.name()));
    }

    /** The SshKey.KEY_TYPE_* value of an SSH key type name. */
    static int sshKeyType(String type) {
        return type.startsWith("ssh-rsa") ? SshKey.KEY_TYPE_RSA
                : type.startsWith("ssh-dss") ? SshKey.KEY_TYPE_DSA
                : type.startsWith("ecdsa") ? SshKey.KEY_TYPE_ECDSA
                : type.startsWith("ssh-ed25519") ? SshKey.KEY_TYPE_ED25519 : SshKey.KEY_TYPE_UNKNOWN;
    }

    /** Returns null when the type or size cannot be made. */
    @Implementation
    protected static SshKey generateSshKey(Keygen.IKeygenOptions options) {
        int bits = options.getBits();
        String type;
        switch (options.getKeyType()) {
            case Keygen.IKeygenOptions.KEY_TYPE_RSA:
                type = KeyPairProvider.SSH_RSA;
                bits = bits > 0 ? bits : 2048;
                break;
            case Keygen.IKeygenOptions.KEY_TYPE_DSA:
                type = KeyPairProvider.SSH_DSS;
                bits = bits > 0 ? bits : 1024;
                break;
            case Keygen.IKeygenOptions.KEY_TYPE_EC:
                bits = bits > 0 ? bits : 256;
                type = "ecdsa-sha2-nistp" + bits;
                break;
            case Keygen.IKeygenOptions.KEY_TYPE_ED:
                type = KeyPairProvider.SSH_ED25519;
                bits = 256;
                break;
            default:
                return null;
        }
        try {
            return toSshKey(KeyUtils.generateKeyPair(type, bits), options);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new copy of the key under the options' passphrase, or unencrypted without options. */
    @Implementation
    protected static SshKey resetPrivateKeyPassword(String key, String oldPassphrase, Keygen.IKeygenOptions options) {
        try {
            return toSshKey(loadKeyPairs(key, oldPassphrase).get(0), options);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static boolean checkPrivateKeyEncrypted(String privateKey) {
        boolean[] asked = {false};
        try {
            SecurityUtils.loadKeyPairIdentities(null, new PathResource(Paths.get("key")),
                    new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)),
                    (session, resource, index) -> {
                        asked[0] = true;
                        return null;
                    });
        } catch (Exception e) {
            // an encrypted key without its passphrase does not load
        }
        return asked[0];
    }

    @Implementation
    protected static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase) {
        try {
            return !loadKeyPairs(privateKey, passphrase).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean checkPrivateKeyIsPuttyKey(String privateKey) {
        return privateKey != null && privateKey.startsWith(PUTTY_HEADER);
    }
}
