package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.terminal.view.TerminalView;

/**
 * One terminal tab: a TerminalView on the terminal session with the id the fragment was made for.
 * The session and its connection are kept in the activity's TerminalSessionViewModel under that
 * id, where the activity puts them before the tab is shown.
 */
public class TerminalFragment extends Fragment {
    private static final String SESSION_ID = "terminal_session_id";

    public static TerminalFragment newInstance(int sessionId) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(SESSION_ID, sessionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static TerminalSessionViewModel getSessionModel(androidx.fragment.app.FragmentActivity activity, int sessionId) {
        return ViewModelProviders.of(activity).get(String.valueOf(sessionId), TerminalSessionViewModel.class);
    }

    public int getSession() {
        return requireArguments().getInt(SESSION_ID);
    }

    @Nullable
    public Connection getConnection() {
        return getActivity() == null ? null : getSessionModel(getActivity(), getSession()).getConnection();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.terminal_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TerminalView terminalView = view.findViewById(R.id.terminalView);
        terminalView.setTerminalSession(getSessionModel(requireActivity(), getSession()).getTerminalState());
        terminalView.setAttachedView(true);
    }

    @Override
    public void onDestroyView() {
        ((TerminalView) requireView().findViewById(R.id.terminalView)).setAttachedView(false);
        super.onDestroyView();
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
