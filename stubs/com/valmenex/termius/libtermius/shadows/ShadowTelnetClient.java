/*
 * Routes the app's telnet calls through Apache Commons Net. connect keeps the options, then on a
 * NativeLoop worker it registers terminal-type, window-size, echo and suppress-go-ahead handlers
 * and connects. It then posts onConnect and posts each chunk read to onData until the stream ends
 * or fails. The closed flag set by close or dispose makes a read failure end in onDisconnect
 * rather than onError.
 */
package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.Error;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.TelnetClient;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the native SSH core's telnet client (libtermius, not available here), handing on
 * to Apache Commons Net's: it offers the terminal type and window size, lets the server echo,
 * echoes typed bytes itself when asked to and the server does not, and reports the connection's
 * events on the event loop.
 */
@Implements(value = TelnetClient.class, isInAndroidSdk = false)
public class ShadowTelnetClient {
    private org.apache.commons.net.telnet.TelnetClient client;
    private TelnetClient.ITelnetOptions options;
    private volatile boolean closed;

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void connect(TelnetClient.ITelnetOptions telnetOptions) {
        options = telnetOptions;
        PtyOptions pty = telnetOptions.getPtyOptions();
        client = new org.apache.commons.net.telnet.TelnetClient((String) NativeLoop.field(pty, "term"));
        NativeLoop.work(() -> {
            try {
                client.addOptionHandler(new TerminalTypeOptionHandler((String) NativeLoop.field(pty, "term"), false, false, true, false));
                client.addOptionHandler(new WindowSizeOptionHandler((Integer) NativeLoop.field(pty, "columns"),
                        (Integer) NativeLoop.field(pty, "rows"), true, false, true, false));
                client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
                client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
                client.setConnectTimeout((int) NativeLoop.TIMEOUT_MILLIS);
                client.connect(telnetOptions.getHost(), telnetOptions.getPort());
            } catch (Exception e) {
                NativeLoop.post(() -> options.onError(Error.NETWORK, 0, String.valueOf(e.getMessage())));
                return;
            }
            NativeLoop.post(options::onConnect);
            read();
        });
    }

    private void read() {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = client.getInputStream();
            for (int count; (count = in.read(buffer)) > 0; ) {
                byte[] data = Arrays.copyOf(buffer, count);
                NativeLoop.post(() -> options.onData(data));
            }
        } catch (IOException e) {
            if (!closed) {
                NativeLoop.post(() -> options.onError(Error.NETWORK, 0, String.valueOf(e.getMessage())));
                return;
            }
        }
        NativeLoop.post(options::onDisconnect);
    }

    @Implementation
    protected void sendData(byte[] data) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(data);
            out.flush();
            if (options.getLocalEcho() && !client.getRemoteOptionState(TelnetOption.ECHO)) {
                byte[] echo = data.clone();
                NativeLoop.post(() -> options.onData(echo));
            }
        } catch (IOException e) {
            close();
        }
    }

    @Implementation
    protected void sendSize(int cols, int rows) {
        if (!client.getLocalOptionState(TelnetOption.WINDOW_SIZE)) {
            return;
        }
        try {
            client.sendSubnegotiation(new int[]{TelnetOption.WINDOW_SIZE, cols >> 8, cols & 0xff, rows >> 8, rows & 0xff});
        } catch (IOException e) {
            close();
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        try {
            client.disconnect();
        } catch (IOException ignored) {
            // already disconnected
        }
    }

    @Implementation
    protected void dispose() {
        closed = true;
    }
}
