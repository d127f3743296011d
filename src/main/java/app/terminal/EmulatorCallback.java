package app.terminal;

/**
 * What the emulator asks of its session: bytes to send to the remote side (answers to queries)
 * and a new screen size in rows and columns.
 */
public interface EmulatorCallback {
    void sendBytes(byte[] bytes);

    void onSizeChanged(int rows, int columns);
}
