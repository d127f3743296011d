package com.server.auditor.ssh.client.ssh.terminal;

import androidx.fragment.app.Fragment;

/**
 * The terminal screen. Holds the event that a terminal session posts with the text on its screen.
 */
public class TerminalFragment extends Fragment {

    /**
     * The text on a terminal's screen, posted on the event bus as output arrives.
     */
    public static class ScreenContentEvent {
        public final String content;

        public ScreenContentEvent(String content) {
            this.content = content;
        }
    }
}
