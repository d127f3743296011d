/*
 * Starts an SSH server on loopback before each case and stops it after. It accepts one password
 * login, a key login for a key a case sets, a process shell, exec commands, SFTP rooted in a
 * temporary folder, and all port forwarding. Cases build sessions through the app's creators or
 * through SessionManager, then poll with waitFor, which drains the main looper and sleeps until a
 * condition holds, because the transports run on other threads. Session state reaches events
 * through sessionListener, and screen() reads terminal output from emulator. The recorded server
 * channels expose the environment the client sent. Cases that use the session service bind it
 * first, and stopServer ends sessions before destroying it. Helpers provide a proxy, a telnet echo
 * server and time-based codes for a key.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.history.HistoryFragment;
import com.server.auditor.ssh.client.history.UsedHostsLoader;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.notification.NotificationType;
import com.server.auditor.ssh.client.session.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.store.SessionStore;
import com.server.auditor.ssh.client.session.telnet.TelnetSessionFactory;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.session.terminal.TerminalSessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;

import app.settings.AttributeFactory;
import app.sftp.files.FileModel;
import app.terminal.emulator.TerminalEmulator;
import app.terminal.model.SortMode;
import app.terminal.model.TerminalType;
import app.terminal.session.TerminalSession;
import app.terminal.session.state.SessionStateListener;
import terminal.screen.CellUtils;
import terminal.screen.TerminalCell;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.LongStream;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import standin.OathKey;

/**
 * SSH, telnet and local shell sessions made by the program's transport creators, through the native core's
 * stand-in, to an SSH server with SFTP and a telnet echo server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SshSessionsTest {
    /**
     * A new folder for each case. The SFTP file system is rooted here, so the server's / is this
     * folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SshServer server;
    /**
     * Set only by the key login case. The public key authenticator compares every offered key with
     * it.
     */
    private PublicKey authorizedKey;
    /**
     * Synchronized because server threads add channels while the test thread reads them.
     */
    private final List<ChannelSession> serverChannels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written from session and callback threads and read in waitFor. Its text becomes waitFor's
     * failure message.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final LibTermiusInfoActivityController controller = new LibTermiusInfoActivityController();
    /**
     * The screen that screen() reads. terminal() sets it, and cases that take a session from
     * SessionManager set it themselves.
     */
    TerminalEmulator emulator;
    /**
     * Non-null only after bindSessionService. stopServer uses that to decide whether sessions must
     * be ended and the service destroyed.
     */
    private ServiceController<SessionStorageService> service;

    @Before
    public void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // The host key pair is generated when the server starts. serverKey() reads its public half
        // for the known-hosts row.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Password login succeeds only for this one user name and password pair.
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, authorizedKey));
        // Interactive shells and exec commands run as processes on the machine running the tests.
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.getRoot().toPath()));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // Each session channel opened on the server is recorded, so serverEnvironment can read
        // what the client sent, such as COLUMNS and LINES after a resize.
        server.addChannelListener(new ChannelListener() {
            @Override
            public void channelOpenSuccess(Channel channel) {
                if (channel instanceof ChannelSession) {
                    serverChannels.add((ChannelSession) channel);
                }
            }
        });
        server.start();
    }

    /** The test's terminal sessions end before its service goes, which would disconnect them later. */
    @After
    public void stopServer() throws Exception {
        if (service != null) {
            DrawerStart.endSessions();
            service.destroy();
        }
        server.stop(true);
    }

    String serverKey() throws Exception {
        // The first host key, in the one-line public key format that the known-hosts row stores.
        return PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    }

    /**
     * Writes a known-hosts row for the server's port before building the options. The client then
     * compares the server's key with knownKey: serverKey() is trusted, and any other key triggers
     * the changed-key prompt. No result listener is given, and the session id is 1.
     */
    SshOptions options(Identity identity, String knownKey) {
        new KnownHostsDBAdapter(RuntimeEnvironment.getApplication().getContentResolver())
                .add(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), knownKey));
        SshProperties properties = new SshProperties();
        properties.setPort(server.getPort());
        properties.setIdentity(identity);
        return new SshOptions(new Host("127.0.0.1", "local", properties), null, controller, 1, true, false);
    }

    /**
     * Records only connect, failure and disconnect. Pause, resume and metadata updates are
     * ignored.
     */
    private final SessionStateListener sessionListener = new SessionStateListener() {
        public void onConnect() {
            events.add("connected");
        }

        public void onFailed(Exception e) {
            events.add("failed");
        }

        public void onDisconnect() {
            events.add("disconnected");
        }

        public void onPause() {
        }

        public void onResume() {
        }

        public void onMetadataUpdate() {
        }
    };

    /** Sessions are kept by the session service, which is not started here. */
    private final SessionStore store = new SessionStore() {
        public void saveTerminalSession(long sessionId, TerminalSession session, boolean persistent) {
        }

        public void saveLibTermiusSftpSession(long sessionId, FileSystemSession session) {
        }

        public void saveExecSession(long sessionId, ExecSession session) {
        }

        public void savePFSession(long sessionId, PortForwardingSession session) {
        }
    };

    /** A terminal session as the session helpers make it: output parsed onto its emulator's screen. */
    private TerminalSession terminal(SessionCreator<app.terminal.session2.TerminalSession> transports) throws Exception {
        // Session id 1, with an 80 by 24 grid over 800 by 480 pixels, and the same creator path
        // the app uses for a terminal.
        TerminalSessionCreator creator = new TerminalSessionCreator(1, store, 80, 24, 800, 480,
                AttributeFactory.createEmulationConfig(AttributeFactory.getDefaultColorScheme()), transports);
        creator.setSessionName("UTF-8");
        creator.setSessionType(TerminalType.XTERM);
        TerminalSession session = creator.create();
        // The listener is attached before connect, so the connect or failure event cannot be
        // missed.
        session.setOnSessionStateChangedListener(sessionListener);
        // emulator is set before connect, so screen() can read the very first output.
        emulator = session.getEmulator();
        session.connect();
        return session;
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        // Each row becomes one line, and its trailing spaces are stripped, so contains and
        // startsWith see only printed text. For example, ping padded to 80 columns reads ping.
        for (TerminalCell[] row : emulator.getCells()) {
            StringBuilder line = new StringBuilder();
            for (TerminalCell cell : row) {
                line.append(CellUtils.getChar(cell));
            }
            text.append(line.toString().replaceAll(" +$", "")).append('\n');
        }
        return text.toString();
    }


    /**
     * Makes up to 1500 rounds of draining the main looper and sleeping 20 ms, about 30 seconds,
     * then asserts the condition one last time with the events so far as the message.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private String serverEnvironment(String name) {
        // Only the first recorded channel is read, and the result is null while none is open.
        return serverChannels.isEmpty() ? null : serverChannels.get(0).getEnvironment().getEnv().get(name);
    }

    /** The session service, bound as the program binds it; Robolectric binds only binders it is handed. */
    void bindSessionService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only. The binder from onBind is registered so that the
        // bindService call from SessionManager receives it.
        service = Robolectric.buildService(SessionStorageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(null));
        // The main looper is drained after the bind, so its connection callback runs before a case
        // uses SessionManager.
        assertTrue(SessionManager.getInstance().bindService(app));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The terminal's grid is sized from the font's measure, which only the real graphics give. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHostStartsATerminalSessionThatTheTerminalScreenShows() throws Exception {
        bindSessionService();
        Application app = RuntimeEnvironment.getApplication();
        // Starts the session the way the app does from a host. The Intent for TerminalActivity
        // carries the session id.
        TerminalConnectionManager.startTerminalSession(app,
                options(new Identity("alice", "secret", null, false), serverKey()).getConnection());
        Intent shown = nextStarted(TerminalActivity.class);
        // The id travels as a long extra, with -1 as the default when it is missing.
        int id = (int) shown.getLongExtra("active_connection_item", -1);
        // The session exists in SessionManager only once it has been made on another thread, so
        // the wait checks both that it is present and that it is connected.
        waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).isConnected());
        TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
        emulator = session.getEmulator();
        // While a session is open, the session service shows the ongoing notification; it goes with the last session.
        assertEquals(SessionNotifier.notificationId, shadowOf(service.get()).getLastForegroundNotificationId());
        waitFor(() -> !screen().trim().isEmpty()); // the shell's prompt
        // The shell computes 6*7, so hello-42 appears only if the command ran. The echoed command
        // line itself contains only the unexpanded expression.
        session.sendText("echo hello-$((6*7))\n");
        waitFor(() -> screen().contains("hello-42"));
        // The connection, made without an account, is listed in the history.
        assertEquals("127.0.0.1", new UsedHostsLoader(app).loadInBackground().get(0).getHost());
        // A second history row is built from the active connection, so the history list shows two
        // entries under the day header.
        AdapterRegistry.getInstance().getHistoryApiAdapter().postItem(
                new LastConnectionDbModel(SessionManager.getInstance().getActiveConnection(id))); // a second entry
        session.resize(30, 100, 1000, 600);
        // The new size reaches the server channel's environment from another thread, so it is
        // polled.
        waitFor(() -> "100".equals(serverEnvironment("COLUMNS")));
        assertEquals("30", serverEnvironment("LINES"));

        // The activity is built from the Intent the start produced, so it displays the same
        // session.
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, shown).setup().get();
        // The page title is the host alias set in options().
        assertEquals("local", terminal.getPagerAdapter().getPageTitle(0));
        assertSame(session, ((TerminalView) terminal.findViewById(R.id.terminalView)).getTerminalSession());
        // The connection dialog shows the success and closes itself.
        KeyboardInteractiveRequestActivity dialog = Robolectric.buildActivity(KeyboardInteractiveRequestActivity.class,
                nextStarted(KeyboardInteractiveRequestActivity.class)).setup().get();
        // Moves virtual time one second forward, so work delayed on the main looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());

        // After the disconnect, the wait confirms that no terminal session ids remain.
        SessionManager.getInstance().disconnectTerminalSession(id, true);
        waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // An entry deleted by selection in the history section goes from its list and from the table.
        shadowOf(app).clearNextStartedActivities(); // the pin screen that the terminal's start asked for
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.histories_nav_item);
        HistoryFragment history = (HistoryFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = history.getView().findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount()); // the day's header and the two entries
        // Adapter position 0 is the header, so position 1 is the first entry. A long click selects
        // it for deleteSelectedHosts.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clickable_layout).performLongClick();
        history.deleteSelectedHosts();
        // The list shrinks to the header and one entry, and the table keeps exactly one row.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, AdapterRegistry.getInstance().getLastConnectionDBAdapter().getFullItemsList().size());
    }

    /** Local hosts with the host editor's default shell, the device's, and with the bundled bash, which runs it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLocalTerminalRunsTheShellOnAPty() throws Exception {
        bindSessionService();
        Application app = RuntimeEnvironment.getApplication();
        // bash has to be unpacked before its path can be used as a shell.
        BinaryInstaller.installBash(app);
        // Two passes: first the host editor's hint text as the shell path, then the bundled bash.
        for (String shell : new String[]{app.getString(R.string.path_local_sh_hint), BinaryInstaller.getBinaryPath(app, "bash_bin")}) {
            TerminalConnectionManager.startTerminalSession(app, new Host("localhost", "Local Terminal", new LocalProperties(shell)));
            int id = (int) nextStarted(TerminalActivity.class).getLongExtra("active_connection_item", -1);
            waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                    && SessionManager.getInstance().getTerminalSession(id).isConnected());
            TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
            emulator = session.getEmulator();
            waitFor(() -> !screen().trim().isEmpty()); // the shell's prompt
            session.resize(30, 100, 1000, 600);
            // The shell computes 17*3, and the backquotes run stty size inside the echo. After the
            // resize to 30 rows and 100 columns, the line reads 51 30 100, which shows the pty
            // took the new size.
            session.sendText("echo $((17*3)) `stty size`\n");
            waitFor(() -> screen().contains("51 30 100"));
            SessionManager.getInstance().disconnectTerminalSession(id, true);
            // Each pass waits for its session to close, so the next pass starts with no terminal
            // sessions.
            waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        }
    }

    /**
     * Discards started activities until one for the given class turns up. If none is left,
     * getNextStartedActivity returns null and the getComponent call throws.
     */
    static Intent nextStarted(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!activity.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * The key's id. It is used both to build the key and as the PBKDF2 salt for the applet
     * password.
     */
    private static final byte[] KEY_ID = {7, 7, 7, 7};
    /**
     * The first account's secret. totp uses the same bytes, so the server's check and the key's
     * code agree.
     */
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    /** A hardware key with two accounts; the server asks for the first one's 8-digit time-based code. */
    private static OathKey key(byte[] accessKey) {
        // Built from the id, an access key (null when none is set) and two accounts. Only the
        // first account's 8-digit code matches totp; the second account has a different secret and
        // 6 digits.
        return new OathKey(KEY_ID, accessKey).account("alice@loopback", SECRET, 8).account("backup", "other".getBytes(), 6);
    }

    /** The server's own check (RFC 6238): the first account's code at a 30-second step. */
    private static String totp(long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // An HMAC over the step as 8 big-endian bytes. The low four bits of the last of the 20
            // hash bytes give an offset to 4 bytes, the sign bit is cleared, and the value mod
            // 100000000 is zero-padded, so a remainder of 1234 becomes 00001234.
            return String.format("%08d", (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 100_000_000);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is required on every Java platform, so a failure here becomes an assertion
            // error.
            throw new AssertionError(e);
        }
    }

    /**
     * A host whose server asks a verification code in its keyboard-interactive question opens the prompt; the key,
     * handed to the prompt by touch, lists its codes, and the first account's code logs the session in.
     */
    private void theKeysCodeLogsIn(Consumer<ActivityController<KeyboardInteractiveRequestActivity>> touch) throws Exception {
        // The server is reconfigured before the session starts, so this is the authenticator the
        // login meets.
        server.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator() {
            @Override
            protected String getInteractionPrompt(ServerSession session) {
                return "Verification code: ";
            }

            @Override
            public boolean authenticate(ServerSession session, String user, List<String> answers) {
                // Steps are 30 seconds long. Codes for the step before and the step after are also
                // accepted, so a code read just across a boundary still logs in.
                long step = System.currentTimeMillis() / 30000;
                return LongStream.rangeClosed(step - 1, step + 1).mapToObj(SshSessionsTest::totp)
                        .anyMatch(answers.get(0)::equals);
            }
        });
        bindSessionService();
        // The identity has neither a password nor a key, so the keyboard-interactive question is
        // the way in.
        TerminalConnectionManager.startTerminalSession(RuntimeEnvironment.getApplication(),
                options(new Identity("alice", null, null, false), serverKey()).getConnection());
        int id = (int) nextStarted(TerminalActivity.class).getLongExtra("active_connection_item", -1);
        // The connection's earlier dialogs are passed over until the question's prompt is the next started.
        waitFor(() -> {
            // peek leaves the Intent in place. If it is not the prompt, getNextStartedActivity
            // removes it; since it returns that same non-null Intent, the condition stays false
            // and polling continues.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null
                    && (KeyboardInteractiveRequestActivity.ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(next.getAction())
                    || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        });
        ActivityController<KeyboardInteractiveRequestActivity> dialog = Robolectric.buildActivity(
                KeyboardInteractiveRequestActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt's pages sit in a ViewFlipper on its dialog. After the touch, the current page
        // is expected to hold the codes list.
        ViewFlipper pages = ShadowDialog.getLatestDialog().findViewById(R.id.flipper);
        // For NFC, the touch delivers tag Intents. For USB it does nothing, because the key is
        // attached beforehand.
        touch.accept(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView codes = pages.getCurrentView().findViewById(R.id.yubikey_codes_recycler_view);
        // One row for each account on the key.
        assertEquals(2, codes.getAdapter().getItemCount());
        // Row 0 is the first account, whose code the server accepts.
        codes.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).isConnected());
    }

    /**
     * The applet's password was never stored: a touch asks for it, a wrong one is asked for again at the next touch,
     * and the right one is stored, so the touch after it reads the codes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCodeReadOverNfcFromAPasswordProtectedKeyLogsIn() throws Exception {
        // The applet's access key, derived from its password over the key's id as the OATH applet derives it.
        Tag tag = key(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec("applet password".toCharArray(), KEY_ID, 1000, 128)).getEncoded()).tag();
        // The Intent a tag discovery delivers, with the tag in its extra. Each touch in the case
        // resends it.
        Intent touch = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        theKeysCodeLogsIn(dialog -> {
            // The isShowing check proves each of these two touches opened a password dialog, the
            // second one after the wrong password was given.
            for (String password : List.of("wrong password", "applet password")) {
                dialog.newIntent(touch);
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(ask.isShowing());
                ((EditText) ask.findViewById(R.id.editTextDialog)).setText(password);
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // A third touch, after the right password was stored, reads the codes without asking
            // again.
            dialog.newIntent(touch);
        });
    }

    /** The key is plugged in, with permission, before the prompt opens. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCodeReadOverUsbLogsIn() throws Exception {
        // Passing true grants permission together with the device, so the prompt finds the key
        // already usable.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(key(null).usbDevice(), true);
        theKeysCodeLogsIn(dialog -> { });
    }

    /** With terminal and SFTP sessions open, the expanded summary lists both counts, one a line. */
    @Test
    public void theSummaryNotificationListsEachKindOfSession() {
        // Two sessions of one kind, one of another, and 0 in the last count give an expanded text
        // of exactly two lines.
        android.app.Notification summary = new SessionNotifier(RuntimeEnvironment.getApplication())
                .buildSummaryNotification(NotificationType.NOTIFICATION_NONE, 2, 1, 0);
        assertEquals(2, summary.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString().split("\n").length);
    }

    @Test
    public void aHostChainForwardsToTheTarget() throws Exception {
        bindSessionService();
        List<Integer> ports = new ArrayList<>();
        Identity alice = new Identity("alice", "secret", null, false);
        // The hop is this same loopback server, so the chain runs through the server to itself.
        Host hop = (Host) options(alice, serverKey()).getConnection();
        // Records only the chain port and a cancel. The other answers are ignored.
        SshOptions target = new SshOptions(options(alice, serverKey()).getConnection(), new SshOptions.LibTermiusResultListener() {
            public void onSetIdentity(Identity identity) {
            }

            public void onRetry(Integer sessionIdToRemove) {
            }

            public void onSetPassphrase(String passphrase) {
            }

            public void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh) {
            }

            public void onChainConnected(Integer hostChainSessionId, int port) {
                ports.add(port);
            }

            public void onCancel() {
                events.add("canceled");
            }
        }, controller, 7, true, false);
        // The chain has a single hop.
        target.onPromptHostChain(new ChainingHost(null, Collections.singletonList(hop)));
        // onChainConnected delivers the local port where the hop's forward listens.
        waitFor(() -> !ports.isEmpty());

        try (Socket socket = new Socket("127.0.0.1", ports.get(0))) {
            String banner = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            // An SSH version line read through that port shows that the forward reaches an SSH
            // server.
            assertTrue(banner, banner.startsWith("SSH-2.0-"));
        }
    }

    @Test
    public void aGeneratedKeyOpensSftpThatListsAndTransfersAFile() throws Exception {
        KeygenOptions keygen = new KeygenOptions();
        keygen.setKeyType(Keygen.IKeygenOptions.KEY_TYPE_ED);
        // The key is encrypted with this passphrase, and the same passphrase is stored in the key
        // model so the client can unlock it.
        keygen.setPassword("passphrase");
        SshKey key = Keygen.generateSshKey(keygen);
        // authorizedKey is set from the new public key before connecting, so the server's key
        // check accepts this key. The FAILING resolver makes an unknown key type throw.
        authorizedKey = PublicKeyEntry.parsePublicKeyEntry(key.getPublicKey()).resolvePublicKey(null, null, PublicKeyEntryResolver.FAILING);
        SshKeyDBModel sshKey = new SshKeyDBModel("key", "passphrase", key.getPrivateKey(), key.getPublicKey());
        FileSystemSession sftp = new FileSystemSessionCreator(2, store,
                new SftpTransportCreator(options(new Identity("alice", null, sshKey, false), serverKey()))).create();
        sftp.setOnSessionStateChangedListener(sessionListener);
        sftp.connect();
        waitFor(() -> events.contains("connected"));

        // onNextPart hands the parts out from the front, so the file holds hello sftp, 10 bytes.
        List<FilePart> parts = new ArrayList<>(List.of(new FilePart("hello ".getBytes(), false), new FilePart("sftp".getBytes(), true)));
        // 0644 is an octal literal, the file mode rw-r--r--.
        sftp.getFileWriter("/notes.txt", 0644, new IWriteFileCallback() {
            public FilePart onNextPart() {
                return parts.remove(0);
            }

            public void onFilePartDone() {
            }

            public void onSuccess() {
            }

            public void onError(int errorCode) {
                events.add("write error " + errorCode);
            }

            public void onClose() {
                events.add("written");
            }
        }).start();
        waitFor(() -> events.contains("written"));
        // The file the server wrote under / is read straight from the temporary folder.
        assertEquals("hello sftp", new String(Files.readAllBytes(folder.getRoot().toPath().resolve("notes.txt"))));

        List<String> listed = new ArrayList<>();
        // Only the listing callback is overridden. Each file is noted as its name and size.
        sftp.listPath(SortMode.Size_show, new ArrayList<>(), "/", new SftpActions() {
            @Override
            public void onLsRequestFinished(List<FileModel> files, String error) {
                for (FileModel file : files) {
                    listed.add(file.getName() + " " + file.getSize());
                }
            }
        });
        waitFor(() -> listed.contains("notes.txt 10"));

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        sftp.getFileReader("/notes.txt", new IReadFileCallback() {
            public void onFilePart(FilePart part) {
                // Parts are appended in the order they arrive.
                read.write(part.getData(), 0, part.getData().length);
            }

            public void onSuccess() {
                events.add("read");
            }

            public void onError(int errorCode) {
                events.add("read error " + errorCode);
            }

            public void onClose() {
            }
        }).start();
        waitFor(() -> events.contains("read"));
        assertEquals("hello sftp", read.toString());
        sftp.disconnect();
    }

    /** The file panel's answers to SFTP requests; a test overrides the one it waits for. */
    private static class SftpActions implements OnLibTermiusSftpSessionActionListener {
        public void onLsRequestFinished(List<FileModel> files, String error) {
        }

        public void onCdRequestFinished(boolean success) {
        }

        public void onGetHomePathRequestFinished(String path) {
        }

        public void onGetPathRequestFinished(String path) {
        }

        public void onMkDirRequestFinished(String folder) {
        }

        public void onRenameRequestFinished(String name) {
        }

        public void onRmRequestFinished(String name, String path) {
        }

        public void onRmDirRequestFinished(String folder, String path, View.OnClickListener action) {
        }

        public void onGetRequestFinished(String name, String path, View.OnClickListener action) {
        }

        public void onPutRequestFinished(String name, String path, View.OnClickListener action) {
        }

        public void onRequestSizeExecuted(boolean done, String size, long bytes) {
        }

        public void onChangeModeRequestFinished(String message) {
        }

        public void onFilesListPrepared(boolean filePaths, boolean isFilePaths, String target, List<FileModel> files) {
        }

        public void onError(int errorCode) {
        }

        public void onFileTransferred(int id, boolean forCopy) {
        }
    }

    /** A host's SOCKS5 (with a login), SOCKS4 and HTTP proxies, a paid feature, see the host's connection. */
    @Test
    public void aHostBehindAProxyIsReachedThroughIt() throws Exception {
        bindSessionService();
        DrawerStart.paid();
        // Three proxies in turn. Only the SOCKS5 one gets a login.
        for (ProxyType type : new ProxyType[]{ProxyType.socks, ProxyType.socks4, ProxyType.http}) {
            List<String> asked = Collections.synchronizedList(new ArrayList<>());
            Host host = (Host) options(new Identity("alice", "secret", null, false), serverKey()).getConnection();
            // Each pass gets a new proxy() listener that serves one connection. What it was asked
            // is recorded into asked.
            host.getSafeSshProperties().setProxy(new Proxy(type, "127.0.0.1", proxy(asked),
                    type == ProxyType.socks ? new Identity("bob", "proxy-secret", null, false) : null));
            int port;
            // Binding port 0 and closing the socket at once finds a port that is free when the
            // session binds it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            SessionManager.getInstance().connectPFSession(host,
                    new RuleDBModel(1L, "Local Rule", "127.0.0.1", port, "127.0.0.1", server.getPort(), "#1"), 5);
            // banner returns an empty string on any failure, so the wait retries until both the
            // forward and the proxy are up.
            waitFor(() -> banner(port).startsWith("SSH-2.0-"));
            String target = "127.0.0.1:" + server.getPort();
            // SOCKS5 records the login and then the target. The other two record only the target.
            assertEquals(type == ProxyType.socks ? List.of("bob:proxy-secret", target) : List.of(target), asked);
            SessionManager.getInstance().disconnectPFSession(5);
            // The wait finishes before the next pass reuses id 5.
            waitFor(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
        }
    }

    /**
     * A proxy on loopback for one connection, SOCKS5 that asks for a login, SOCKS4 or HTTP CONNECT, that notes the
     * login it was given and where it was asked to go.
     */
    private static int proxy(List<String> asked) throws IOException {
        // Backlog of one on loopback. The try-with-resources in the thread closes the listener
        // after its one client.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = proxy; Socket client = listening.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                String target;
                // The first byte picks the protocol. Anything other than 4 or 5 is taken as the C
                // of an HTTP CONNECT line.
                int version = in.read();
                if (version == 5) { // SOCKS5: a user and password (RFC 1929), then CONNECT to a name or an IPv4 address
                    // Skips the client's method list, whose length is given by the byte read
                    // first.
                    in.skipNBytes(in.read());
                    // Chooses the username and password method.
                    out.write(new byte[]{5, 2});
                    // Skips the sub-negotiation version. The user and the password then each come
                    // as a length byte followed by that many bytes.
                    in.read();
                    asked.add(new String(in.readNBytes(in.read())) + ":" + new String(in.readNBytes(in.read())));
                    out.write(new byte[]{1, 0});
                    // Reads version, command, reserved and address type. Type 3 is a name with a
                    // length byte; any other type reads four IPv4 bytes. A two-byte port follows
                    // either way.
                    byte[] request = in.readNBytes(4);
                    target = (request[3] == 3 ? new String(in.readNBytes(in.read()))
                            : InetAddress.getByAddress(in.readNBytes(4)).getHostAddress()) + ":" + in.readUnsignedShort();
                    // A success reply with a zero IPv4 address and port.
                    out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                } else if (version == 4) { // SOCKS4: CONNECT to an IPv4 address, then a user id up to a zero byte
                    // Skips the command byte. The port and then the address come before the user
                    // id.
                    in.read();
                    int port = in.readUnsignedShort();
                    target = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress() + ":" + port;
                    while (in.read() > 0) {
                        continue;
                    }
                    // 90 is SOCKS4's granted code.
                    out.write(new byte[]{0, 90, 0, 0, 0, 0, 0, 0});
                } else { // HTTP: "CONNECT host:port HTTP/1.1", then headers up to an empty line
                    // The C was consumed as the version byte, so the line reads ONNECT followed by
                    // host:port and the HTTP version. Item [1] is still host:port.
                    target = in.readLine().split(" ")[1];
                    while (!in.readLine().isEmpty()) {
                        continue;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                }
                asked.add(target);
                // Connects to the recorded target and relays both ways: a second thread copies
                // client to server, this thread copies server to client, until a side closes.
                try (Socket server = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]))) {
                    new Thread(() -> {
                        try {
                            in.transferTo(server.getOutputStream());
                        } catch (IOException ended) {
                            // the session ended
                        }
                    }).start();
                    server.getInputStream().transferTo(out);
                }
            } catch (IOException ended) {
                // the session ended
            }
        }).start();
        // Returns the port at once, while the thread waits for its one client.
        return proxy.getLocalPort();
    }

    /** A local rule's port, and a remote rule's port on the server, lead to the target: here the server's own port. */
    @Test
    public void aPortForwardingRuleStartedByTheSessionServiceReachesTheTargetUntilStopped() throws Exception {
        bindSessionService();
        // The remote rule's port is opened on the server, which also listens on loopback here, so
        // banner(port) works for both kinds.
        for (String type : new String[]{"Local Rule", "Remote Rule"}) {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            RuleDBModel rule = new RuleDBModel(1L, type, "127.0.0.1", port, "127.0.0.1", server.getPort(), "#1");
            SessionManager.getInstance().connectPFSession(
                    options(new Identity("alice", "secret", null, false), serverKey()).getConnection(), rule, 5);
            waitFor(() -> banner(port).startsWith("SSH-2.0-"));
            // While the rule is active, exactly one port forwarding session, id 5, exists.
            assertEquals(Collections.singletonList(5), SessionManager.getInstance().getPFSessionsIds());
            SessionManager.getInstance().disconnectPFSession(5);
            // Once stopped, the port no longer answers, so banner gives an empty string.
            waitFor(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty() && banner(port).isEmpty());
        }
    }

    /**
     * Reads one line with a 2-second timeout. A refused connection, a timeout or a closed stream
     * all give an empty string.
     */
    private static String banner(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(2000);
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            return line == null ? "" : line;
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void aChangedHostKeyIsRefusedThroughTheKnownHostsRequest() throws Exception {
        // A new 256-bit key of the server's key type, taken from the first word of its entry, so
        // the known-hosts row holds a different key.
        String otherKey = PublicKeyEntry.toString(KeyUtils.generateKeyPair(serverKey().split(" ")[0], 256).getPublic());
        SshOptions options = options(new Identity("alice", "secret", null, false), otherKey);
        terminal(new ShellTransportCreator(options));
        // The changed key makes the client ask through an activity, and that activity's start is
        // the signal waited for.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibTermiusInfoActivityController.ACTION_PROMPT_YES_NO, prompt.getAction());
        // The message includes the fingerprint of the key the server actually sent.
        assertTrue(prompt.getStringExtra("message").contains(
                KeyUtils.getFingerPrint(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())));
        // The refusing answer goes back through the receiver. The session then fails, and no other
        // event is recorded.
        options.getInfoReceiver().send(2, null);
        waitFor(() -> events.contains("failed"));
        assertEquals(Collections.singletonList("failed"), events);
    }

    @Test
    public void anAcceptedHostKeyIsSavedToTheKnownHosts() throws Exception {
        String otherKey = PublicKeyEntry.toString(KeyUtils.generateKeyPair(serverKey().split(" ")[0], 256).getPublic());
        SshOptions options = options(new Identity("alice", "secret", null, false), otherKey);
        terminal(new ShellTransportCreator(options));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // This answer accepts the server's key, so the session connects.
        options.getInfoReceiver().send(1, null);
        waitFor(() -> events.contains("connected"));
        // The table then holds the server's actual key under its port's entry.
        assertTrue(new KnownHostsDBAdapter(RuntimeEnvironment.getApplication().getContentResolver()).getAllItems()
                .contains(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), serverKey())));
    }

    @Test
    public void aTelnetSessionEchoes() throws Exception {
        try (ServerSocket echoServer = new ServerSocket(0)) {
            Thread echo = new Thread(() -> echo(echoServer));
            echo.start();
            TerminalSession telnet = terminal(new TelnetSessionFactory(
                    new TelnetOptions("alice", "secret", "127.0.0.1", echoServer.getLocalPort(), "xterm")));
            waitFor(() -> events.contains("connected"));
            Thread.sleep(200);

            // Both lines end in CRLF. The server's echo is all that should put them on screen.
            telnet.sendText("ping\r\n");
            telnet.sendText("pong\r\n");
            waitFor(() -> screen().contains("pong"));
            // The server's echo alone shows each line: no local echo doubles it.
            assertTrue(screen().startsWith("ping\npong\n\n"));
            telnet.disconnect();
            waitFor(() -> events.contains("disconnected"));
        }
    }

    /** A telnet server that says it echoes, then echoes each data byte and skips commands. */
    private static void echo(ServerSocket serverSocket) {
        try (Socket socket = serverSocket.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The three-byte echo offer goes out before any data, so the client knows not to echo
            // locally.
            out.write(new byte[]{(byte) 255, (byte) 251, 1});
            for (int b; (b = in.read()) >= 0; ) {
                // Bytes other than 255 are echoed. After 255, 250 starts a block skipped up to
                // 240; 251 and above are followed by one option byte, which is skipped; other
                // command bytes are dropped.
                if (b != 255) {
                    out.write(b);
                } else if ((b = in.read()) == 250) {
                    while (in.read() != 240) {
                        continue;
                    }
                } else if (b >= 251) {
                    in.read();
                }
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }
}
