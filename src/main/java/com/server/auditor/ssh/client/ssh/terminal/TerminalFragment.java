package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * One terminal tab: a TerminalView for the terminal session with the id the fragment was made for,
 * and the connection that session runs on.
 */
public class TerminalFragment extends Fragment {
    private static final String SESSION_ID = "terminal_session_id";

    private Connection connection;

    public static TerminalFragment newInstance(int sessionId, Connection connection) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(SESSION_ID, sessionId);
        fragment.setArguments(arguments);
        fragment.connection = connection;
        return fragment;
    }

    public int getSession() {
        return requireArguments().getInt(SESSION_ID);
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.terminal_fragment, container, false);
    }

    /** The text on the screen, posted as output arrives (at most once a second). */
    public static class ScreenContentEvent {
        public final String content;

        public ScreenContentEvent(String content) {
            this.content = content;
        }
    }

    /** The text on the screen, posted when the user scrolls the terminal. */
    public static class TextEvent {
        public final String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }
}
