package app.terminal.emulator;

/**
 * Told of what the emulator's screen does: a size the remote side asked for (rows, columns), new
 * content to draw, and the bell.
 */
public interface SizeListener {
    void onSizeChanged(int rows, int columns);

    void onScreenChanged();

    void onBell();
}
