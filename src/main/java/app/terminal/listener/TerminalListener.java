/*
 * Session state listener that also receives the metadata, pause and resume events.
 */
package app.terminal.listener;

import app.terminal.session2.Session;

public interface TerminalListener extends Session.StateListener {
    void onMetaData();

    void onPause();

    void onResume();
}
