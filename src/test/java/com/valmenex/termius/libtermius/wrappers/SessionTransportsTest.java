package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connection dialog's answers come back to the helper's result listener, and the dialog
 * serves one session at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTransportsTest {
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
    private final LibTermiusInfoActivityController controller = new LibTermiusInfoActivityController();
    private final Host host = host();

    private static Host host() {
        SshProperties properties = new SshProperties();
        properties.setPort(2222);
        properties.setIdentity(new Identity("alice", "secret", null, false));
        return new Host("files.example", "files", properties);
    }

    private SshOptions options(int sessionId) {
        return new SshOptions(host, listener, controller, sessionId, true, false);
    }

    @Test
    public void dialogAnswersReachTheResultListener() {
        SshOptions options = options(5);
        Bundle type = new Bundle();
        type.putString("connection_type", "telnet");
        type.putBoolean("use_mosh", true);
        options.getInfoReceiver().send(10, type);
        Bundle chain = new Bundle();
        chain.putInt("host_chain_session_id", 5);
        chain.putInt("host_chain_last_port", 40022);
        options.getInfoReceiver().send(11, chain);
        Bundle retry = new Bundle();
        retry.putInt("failed_session_id", 5);
        options.getInfoReceiver().send(6, retry);
        options.getInfoReceiver().send(9, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("telnet mosh true", "chain 5 port 40022", "retry 5", "cancel"), answers);
    }

    @Test
    public void theDialogServesOneSessionAtATime() {
        controller.showRequest(new InfoActivityRequest(options(1), LibTermiusInfoActivityController.ACTION_PROMPT_USERNAME, ""));
        controller.showRequest(new InfoActivityRequest(options(2), LibTermiusInfoActivityController.ACTION_FAILED, "refused"));
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibTermiusInfoActivityController.ACTION_PROMPT_USERNAME, first.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        controller.unlock(1);
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibTermiusInfoActivityController.ACTION_FAILED, second.getAction());
        assertEquals("refused", second.getStringExtra("message"));
        assertEquals(2, second.getIntExtra("extra_session_id", -1));
    }
}
