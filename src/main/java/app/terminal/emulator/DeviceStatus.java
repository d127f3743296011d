package app.terminal.emulator;

import java.nio.charset.StandardCharsets;

/**
 * Answers to device status and attribute queries.
 */
final class DeviceStatus {
    /** CSI 0 n: the terminal is ready. */
    static final byte[] OK_REPORT = "\033[0n".getBytes(StandardCharsets.US_ASCII);

    private DeviceStatus() {
    }
}
