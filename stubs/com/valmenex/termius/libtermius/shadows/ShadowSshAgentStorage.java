package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;
import com.valmenex.termius.libtermius.SshKey;

import org.apache.sshd.agent.local.AgentImpl;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native SSH core's agent key storage (libtermius, not available here): the keys
 * are held by Apache MINA SSHD's local agent, and each change is told to the observer. Forwarding
 * the agent to a server is not part of the stand-in.
 */
@Implements(value = SshAgentStorage.class, isInAndroidSdk = false)
public class ShadowSshAgentStorage {
    private final AgentImpl agent = new AgentImpl();
    private SshAgentStorageObserver observer;

    @Implementation
    protected void init(SshAgentStorageObserver storageObserver) {
        observer = storageObserver;
    }

    private void notifyObserver(int event) {
        if (observer != null) {
            NativeLoop.post(() -> observer.onStateChanged(event));
        }
    }

    /** The callers hand the public key first, then the private key and its passphrase. */
    @Implementation
    protected boolean addKey(String publicKey, String privateKey, String passphrase) {
        try {
            for (KeyPair keyPair : ShadowKeygen.loadKeyPairs(privateKey, passphrase)) {
                agent.addIdentity(keyPair, publicKey);
            }
        } catch (Exception e) {
            return false;
        }
        notifyObserver(SshAgentStorageObserver.EVENT_TYPE_KEY_ADDED);
        return true;
    }

    @Implementation
    protected SshKey[] getKeys() {
        List<SshKey> keys = new ArrayList<>();
        try {
            for (Map.Entry<PublicKey, String> identity : agent.getIdentities()) {
                PublicKey key = identity.getKey();
                keys.add(new SshKey(ShadowKeygen.sshKeyType(KeyUtils.getKeyType(key)), KeyUtils.getFingerPrint(key),
                        PublicKeyEntry.toString(key), null));
            }
        } catch (IOException e) {
            return new SshKey[0];
        }
        return keys.toArray(new SshKey[0]);
    }

    @Implementation
    protected boolean removeKey(String privateKey) {
        try {
            for (KeyPair keyPair : ShadowKeygen.loadKeyPairs(privateKey, null)) {
                agent.removeIdentity(keyPair.getPublic());
            }
        } catch (Exception e) {
            return false;
        }
        notifyObserver(SshAgentStorageObserver.EVENT_TYPE_KEY_REMOVED);
        return true;
    }

    @Implementation
    protected boolean removeAllKeys() {
        try {
            agent.removeAllIdentities();
        } catch (IOException e) {
            return false;
        }
        notifyObserver(SshAgentStorageObserver.EVENT_TYPE_ALL_KEYS_REMOVED);
        return true;
    }

    /** Removes the keys of one SshKey.KEY_TYPE_* type. */
    @Implementation
    protected boolean removeAllKeys(int keyType) {
        try {
            for (Map.Entry<PublicKey, String> identity : agent.getIdentities()) {
                if (ShadowKeygen.sshKeyType(KeyUtils.getKeyType(identity.getKey())) == keyType) {
                    agent.removeIdentity(identity.getKey());
                }
            }
        } catch (IOException e) {
            return false;
        }
        notifyObserver(keyType == SshKey.KEY_TYPE_RSA
                ? SshAgentStorageObserver.EVENT_TYPE_ALL_RSA_KEYS_REMOVED : SshAgentStorageObserver.EVENT_TYPE_UNKNOWN);
        return true;
    }

    @Implementation
    protected void dispose() {
        try {
            agent.close();
        } catch (IOException ignored) {
            // nothing more to release
        }
    }
}
