package app.terminal.emulator;

import java.nio.charset.StandardCharsets;

import app.terminal.model.TerminalType;

/**
 * Makes the emulator for a terminal type. The type decides the answer to a device attributes
 * query: a VT100 with advanced video for vt100 and vanilla, a VT220 for the xterm types.
 */
public final class EmulatorFactory {
    private EmulatorFactory() {
    }

    public static TerminalEmulator create(String terminalType, int columns, int rows) {
        TerminalType type = TerminalType.fromValue(terminalType);
        String attributes = type == TerminalType.XTERM || type == TerminalType.XTERM256 ? "\033[?62;1;6;22c" : "\033[?1;2c";
        return new TerminalEmulator(columns, rows, attributes.getBytes(StandardCharsets.US_ASCII));
    }
}
