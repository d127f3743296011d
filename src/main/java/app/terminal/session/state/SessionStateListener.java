package app.terminal.session.state;

/**
 * Receives a session's state changes: connect, failure, disconnect, pause and resume, and new
 * metadata (such as the detected OS) from the transport.
 */
public interface SessionStateListener {
    void onConnect();

    void onFailed(Exception e);

    void onDisconnect();

    void onPause();

    void onResume();

    void onMetadataUpdate();
}
