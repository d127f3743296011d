/*
 * Callbacks for a detected key, delivered either as a YubiKeyNeo or as an OathSession, and for a
 * missing password.
 */
package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.oath.OathSession;

import java.io.IOException;

public interface YubiKeyListener {

    void onYubiKeyNeo(YubiKeyNeo key) throws IOException;

    void onYubiKeyNeo(OathSession key) throws IOException;

    void onPasswordMissing(KeyHandleStore hashes, byte []keyHash, boolean pinRequired);

}
