/*
 * Builds sessions and option objects in-process and checks them through recording callbacks. The
 * listener appends a short text for each result. The SessionStore fake keeps every saved session
 * in a TreeMap keyed by id. One controller is shared by every SshOptions built here. The first
 * case makes seven sessions, one per creator, and compares them with the map's values. The other
 * cases drive the local file pane, the options' result receiver and the controller's queue of
 * dialog requests.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.local.LocalSessionCreator;
import com.server.auditor.ssh.client.session.mosh.ParametrizedMoshSessionCreator;
import com.server.auditor.ssh.client.session.store.SessionStore;
import com.server.auditor.ssh.client.session.telnet.TelnetSessionFactory;
import com.server.auditor.ssh.client.session.terminal.TerminalSessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;

import app.settings.AttributeFactory;
import app.sftp.files.FileModel;
import app.terminal.model.SortMode;
import app.terminal.model.TerminalType;
import app.terminal.session.TerminalSession;
import app.terminal.session.base.BaseSession;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sessions are made from a host as the session helpers make them: the SSH options answer the
 * native client from the host's settings. The connection dialog's answers come back to the
 * helper's result listener, and the dialog serves one session at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTransportsTest {
    /**
     * Each callback is recorded as a string, so a single equality check verifies both which
     * callbacks ran and their order.
     */
    private final List<String> answers = new ArrayList<>();
    private final SshOptions.LibTermiusResultListener listener = new SshOptions.LibTermiusResultListener() {
        @Override
        public void onSetIdentity(Identity identity) {
            answers.add("identity");
        }

        @Override
        public void onRetry(Integer sessionIdToRemove) {
            answers.add("retry " + sessionIdToRemove);
        }

        @Override
        public void onSetPassphrase(String passphrase) {
            answers.add("passphrase " + passphrase);
        }

        @Override
        public void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh) {
            answers.add(connectionType + " mosh " + useMosh);
        }

        @Override
        public void onChainConnected(Integer hostChainSessionId, int port) {
            answers.add("chain " + hostChainSessionId + " port " + port);
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }
    };
    /**
     * One controller per instance, so requests from options with different session ids compete for
     * the same dialog.
     */
    private final LibTermiusInfoActivityController controller = new LibTermiusInfoActivityController();
    private final Host host = host();

    /**
     * Port 2222 and the identity are set here. The telnet and mosh creators reuse only the host
     * name.
     */
    private static Host host() {
        SshProperties properties = new SshProperties();
        properties.setPort(2222);
        properties.setIdentity(new Identity("alice", "secret", null, false));
        return new Host("files.example", "files", properties);
    }

    /**
     * TreeMap orders the sessions by id, so values() yields ids 1 to 7 whatever order the saves
     * happened in. A second save under the same id would replace the first.
     */
    private final Map<Long, BaseSession<?>> stored = new TreeMap<>();
    private final SessionStore store = new SessionStore() {
        @Override
        public void saveTerminalSession(long sessionId, TerminalSession session, boolean persistent) {
            stored.put(sessionId, session);
        }

        @Override
        public void saveLibTermiusSftpSession(long sessionId, FileSystemSession session) {
            stored.put(sessionId, session);
        }

        @Override
        public void saveExecSession(long sessionId, ExecSession session) {
            stored.put(sessionId, session);
        }

        @Override
        public void savePFSession(long sessionId, PortForwardingSession session) {
            stored.put(sessionId, session);
        }
    };

    /**
     * Each terminal is 80 columns by 24 rows over an 800 by 480 pixel area, using the default
     * color scheme. The creator passed in supplies the transport. The first case relies on
     * create() saving the session into store under id.
     */
    private TerminalSession terminal(long id, SessionCreator<app.terminal.session2.TerminalSession> creator) throws Exception {
        TerminalSessionCreator terminalCreator = new TerminalSessionCreator(id, store, 80, 24, 800, 480,
                AttributeFactory.createEmulationConfig(AttributeFactory.getDefaultColorScheme()), creator);
        terminalCreator.setSessionType(TerminalType.fromValue("xterm"));
        return terminalCreator.create();
    }

    private SshOptions options(int sessionId) {
        // Only the session id varies between calls. The host, the listener and the two trailing
        // flags (true, false) are the same every time.
        return new SshOptions(host, listener, controller, sessionId, true, false);
    }

    @Test
    public void eachKindOfSessionIsMadeByItsCreatorFromAHostUpToTheNativeClient() throws Exception {
        SshOptions options = options(5);
        ShellTransportCreator shell = new ShellTransportCreator(options);
        // The shell transport gets an xterm PTY of 80 by 24 before it is used for session 1.
        shell.setPtyOptions(new PtyOptions("xterm", 80, 24));
        // A local rule from loopback port 8080 to port 80 on intranet, used only to build the port
        // forwarding transport.
        RuleDBModel rule = new RuleDBModel(1L, "Local Rule", "127.0.0.1", 8080, "intranet", 80, "#1 files");
        Context context = RuntimeEnvironment.getApplication();
        // The local creator needs the bash path, so bash is unpacked first.
        BinaryInstaller.installBash(context);
        // Arrays.asList evaluates the creators left to right, so ids 1 to 7 are also the creation
        // order. The stored order comes from the TreeMap either way.
        List<BaseSession<?>> sessions = Arrays.asList(
                terminal(1, shell),
                terminal(2, new TelnetSessionFactory(new TelnetOptions("alice", "secret", host.getHost(), 23, "xterm"))),
                terminal(3, new ParametrizedMoshSessionCreator(host.getHost(), "60001", "4NeCCgvZFe2RnPgrcU1PQw")),
                terminal(4, new LocalSessionCreator(BinaryInstaller.getBinaryPath(context, "bash_bin"))),
                new ExecSessionCreator(5, store, new ExecTransportCreator(new OsDetectExecCommand(), options)).create(),
                new FileSystemSessionCreator(6, store, new SftpTransportCreator(options)).create(),
                new PortForwardingSessionCreator(7, store, new PortForwardingTransportCreator(options, rule)).create());
        // List equality shows that each created session was stored, with none missing and none
        // extra.
        assertEquals(sessions, new ArrayList<>(stored.values()));
    }

    @Test
    public void theLocalPaneWorksOnTheDevicesOwnFiles() throws Exception {
        List<String> results = new ArrayList<>();
        // A dynamic proxy implements the pane. Each callback is recorded as its method name
        // without RequestFinished, plus its first argument. A list argument is shown as
        // comma-joined file names, so onLsRequestFinished with .. and notes becomes onLs ..,notes.
        OnLibTermiusSftpSessionActionListener pane = (OnLibTermiusSftpSessionActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnLibTermiusSftpSessionActionListener.class}, (proxy, method, args) -> {
                    // args[0] is read without a length check, so every callback reached here must
                    // take at least one argument.
                    Object first = args[0] instanceof List
                            ? ((List<FileModel>) args[0]).stream().map(FileModel::getName).collect(Collectors.joining(",")) : args[0];
                    results.add(method.getName().replace("RequestFinished", "") + " " + first);
                    return null;
                });
        // getCanonicalPath resolves links and dot segments, putting root in the form the assertion
        // expects the pane to report for onGetPath.
        String root = Files.createTempDirectory("pane").toFile().getCanonicalPath();
        FileSystemSession local = new FileSystemSession(new LocalFileSystemSessionTransport());
        local.changePath(root, pane);
        local.makeDirectory("docs", pane);
        local.rename("docs", "notes", pane);
        // Copies the renamed directory by its absolute path. The transfer is reported with id 0.
        local.transferDirectory(0, true, root + "/notes", pane);
        local.listPath(SortMode.Abc_show, new ArrayList<>(), local.getCurrentPath(), pane);
        local.remove("notes", true, pane);
        // notes was already removed as a directory on the line above, so this file removal fails
        // and the pane gets an error text naming it.
        local.remove("notes", false, pane);
        // missing is resolved against the current path, and no such directory exists there.
        local.changePath("missing", pane);

        // In order, the pane receives: the root path, an empty answer each for mkdir, rename and
        // rmdir, transfer 0, a listing with the parent entry and notes, the failed file removal,
        // and onError with code 2 for the missing directory.
        assertEquals(Arrays.asList("onGetPath " + root, "onMkDir ", "onRename ", "onFileTransferred 0", "onLs ..,notes", "onRmDir ",
                "onRm Error: notes", "onError 2"), results);
    }

    @Test
    public void dialogAnswersReachTheResultListener() {
        SshOptions options = options(5);
        Bundle type = new Bundle();
        type.putString("connection_type", "telnet");
        type.putBoolean("use_mosh", true);
        // Each send plays an answer returned by the dialog. The bundle keys used are the ones the
        // receiver reads for that answer.
        options.getInfoReceiver().send(10, type);
        Bundle chain = new Bundle();
        chain.putInt("host_chain_session_id", 5);
        chain.putInt("host_chain_last_port", 40022);
        options.getInfoReceiver().send(11, chain);
        Bundle retry = new Bundle();
        retry.putInt("failed_session_id", 5);
        options.getInfoReceiver().send(6, retry);
        // The cancel answer is sent with a null bundle.
        options.getInfoReceiver().send(9, null);
        // Draining the main looper ensures any callback posted to the main thread has run before
        // answers is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The listener saw the answers in send order, with the bundle values passed through:
        // telnet with mosh on, chain session 5 on port 40022, a retry of session 5, then cancel.
        assertEquals(Arrays.asList("telnet mosh true", "chain 5 port 40022", "retry 5", "cancel"), answers);
    }

    @Test
    public void theDialogServesOneSessionAtATime() {
        // Session 1's username prompt is started and takes the dialog. Session 2's failure request
        // is held back, not started.
        controller.showRequest(new InfoActivityRequest(options(1), LibTermiusInfoActivityController.ACTION_PROMPT_USERNAME, ""));
        controller.showRequest(new InfoActivityRequest(options(2), LibTermiusInfoActivityController.ACTION_FAILED, "refused"));
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibTermiusInfoActivityController.ACTION_PROMPT_USERNAME, first.getAction());
        // Null: no second activity was started while session 1 held the dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Unlocking with session 1's id releases the dialog, and the held request is started at
        // that point.
        controller.unlock(1);
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibTermiusInfoActivityController.ACTION_FAILED, second.getAction());
        assertEquals("refused", second.getStringExtra("message"));
        // -1 is the default, so a missing session id extra fails the check instead of passing it.
        assertEquals(2, second.getIntExtra("extra_session_id", -1));
    }
}
