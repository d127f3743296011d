package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.RemoteTerminal;

import org.apache.sshd.client.channel.PtyCapableChannelSession;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the native SSH core's RemoteTerminal (libtermius, not available here): the pty
 * channel that ShadowSshClient opened, fed with typed bytes and size changes.
 */
@Implements(value = RemoteTerminal.class, isInAndroidSdk = false)
public class ShadowRemoteTerminal {
    PtyCapableChannelSession channel;

    @Implementation
    protected void close() {
        channel.close(false);
    }

    @Implementation
    protected void sendData(byte[] data) {
        try {
            OutputStream in = channel.getInvertedIn();
            in.write(data);
            in.flush();
        } catch (IOException e) {
            channel.close(true);
        }
    }

    @Implementation
    protected void sendSize(int cols, int rows) {
        try {
            channel.sendWindowChange(cols, rows);
        } catch (IOException e) {
            channel.close(true);
        }
    }
}
