/*
 * Key consumer that hands each received secret key to the shared storage singleton as its local
 * key.
 */
package com.server.auditor.ssh.client.keystorage;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.api.SecretKeyConsumer;

import javax.crypto.SecretKey;

public class LocalKeyHandler implements SecretKeyConsumer {
    @Override
    public void accept(SecretKey key) {
        TermiusStorage.getInstance().setLocalKey(key);
    }
}
