/*
 * Runs a state machine that turns terminal output into calls on the emulator, one character at a
 * time. process(String) feeds each char to process(char), which dispatches on state: plain text
 * goes to putChar, and ESC leads to escape(), which either acts at once or enters the CSI, OSC,
 * ignored-string or one-char-intermediate state. CSI parameters build up in args through csiChar
 * until a final char hands them to csi(); OSC text builds up in osc until oscEnd() reads it. All
 * this state lives in fields between calls, so a sequence split across process calls resumes where
 * it stopped.
 */
package terminal.screen;

import android.graphics.Color;

import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.Arrays;

import app.terminal.emulator.TerminalEmulator;
import app.terminal.session.TerminalSession;

/**
 * Parses the text a remote program writes (characters, C0 controls, ESC, CSI and OSC sequences
 * in xterm's forms) into calls on the emulator. A sequence may be split across chunks.
 */
public class TextProcessor {
    /**
     * Parser states; the state field holds one of them between calls.
     */
    private static final int GROUND = 0;
    private static final int ESCAPE = 1;
    private static final int CSI = 2;
    private static final int OSC = 3;
    private static final int OSC_ESCAPE = 4;
    /** ESC followed by an intermediate (charset designation, ESC #): one more character ends it. */
    private static final int ESCAPE_INTERMEDIATE = 5;
    /** DCS, SOS, PM and APC strings, read to their end and ignored. */
    private static final int IGNORED_STRING = 6;
    /**
     * Parameters past the sixteenth are dropped: their digits and separators are read but not
     * stored.
     */
    private static final int MAX_ARGS = 16;

    private final TerminalEmulator emulator;
    private int state = GROUND;
    /**
     * Reused for every CSI sequence and zeroed when one starts, so unused slots read as 0.
     */
    private final int[] args = new int[MAX_ARGS];
    /**
     * Separators seen so far; once the final char arrives, the number of parameters.
     */
    private int argCount;
    /**
     * Whether digits came after the last separator, which decides if the final char counts one
     * more parameter.
     */
    private boolean argStarted;
    private char prefix;
    /**
     * Shared by two states: in CSI any intermediate byte makes csi ignore the sequence, and in
     * ESCAPE_INTERMEDIATE it records which ESC form is waiting for its last char.
     */
    private char intermediate;
    /**
     * OSC text collected between ESC ] and its terminator, cleared when the next OSC starts.
     */
    private final StringBuilder osc = new StringBuilder();

    public TextProcessor(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    public void process(String text) {
        for (int i = 0; i < text.length(); i++) {
            process(text.charAt(i));
        }
    }

    private void process(char c) {
        switch (state) {
            case GROUND:
                if (c == 0x1b) {
                    state = ESCAPE;
                } else if (c != 0x7f) {
                    emulator.putChar(c);
                }
                break;
            case ESCAPE:
                escape(c);
                break;
            case ESCAPE_INTERMEDIATE:
                // ESC # 8 fills the screen. After ESC (, a 0 turns the alternate charset on and
                // any other char turns it off. Every other intermediate form just consumes its one
                // char.
                if (intermediate == '#' && c == '8') {
                    emulator.fillScreen();
                } else if (intermediate == '(') {
                    emulator.getBuffer().getCurrentAttributes().setAlternateCharset(c == '0');
                }
                state = GROUND;
                break;
            case CSI:
                csiChar(c);
                break;
            case OSC:
                if (c == 0x07) {
                    oscEnd();
                } else if (c == 0x1b) {
                    state = OSC_ESCAPE;
                } else {
                    osc.append(c);
                }
                break;
            case OSC_ESCAPE:
                // ESC \ ends the string; any other ESC starts a new sequence.
                oscEnd();
                if (c != '\\') {
                    // The ESC already ended the OSC above, so c is read as the char after a fresh
                    // ESC; for example, ESC [ starts a CSI at once.
                    escape(c);
                }
                break;
            case IGNORED_STRING:
                // The string ends on BEL or on a backslash, and everything before it is dropped.
                if (c == 0x07 || c == '\\') {
                    state = GROUND;
                }
                break;
        }
    }

    private void escape(char c) {
        // Ground is set first, so any final char not matched below ends the sequence.
        state = GROUND;
        switch (c) {
            case '[':
                state = CSI;
                argCount = 0;
                argStarted = false;
                prefix = 0;
                intermediate = 0;
                // Every CSI starts from empty parameters, no prefix and no intermediate.
                Arrays.fill(args, 0);
                break;
            case ']':
                state = OSC;
                osc.setLength(0);
                break;
            case 'P':
            case 'X':
            case '^':
            case '_':
                state = IGNORED_STRING;
                break;
            case '(':
            case ')':
            case '*':
            case '+':
            case '#':
            case '%':
            case ' ':
                intermediate = c;
                state = ESCAPE_INTERMEDIATE;
                break;
            case '7':
                emulator.saveCursor();
                break;
            case '8':
                emulator.restoreCursor();
                break;
            case 'D':
                emulator.moveCursorVertical(false);
                break;
            case 'M':
                emulator.moveCursorVertical(true);
                break;
            case 'E':
                emulator.feedLine();
                break;
            case 'H':
                emulator.markCursorDirty();
                break;
            case 'c':
                reset();
                break;
            // ESC ESC: the second ESC starts a new sequence and the first is dropped.
            case 0x1b:
                state = ESCAPE;
                break;
            default:
                // ESC = and ESC > (keypad modes) and unknown finals are ignored.
                break;
        }
    }

    private void csiChar(char c) {
        if (c >= '0' && c <= '9') {
            if (argCount < MAX_ARGS) {
                // Digits accumulate in decimal, capped at 99999 so a long run cannot overflow; 1
                // then 2 gives 12.
                args[argCount] = Math.min(args[argCount] * 10 + (c - '0'), 99999);
            }
            argStarted = true;
        } else if (c == ';' || c == ':') {
            // A separator closes the current parameter; after sixteen of them, further digits are
            // discarded.
            if (argCount < MAX_ARGS) {
                argCount++;
            }
            argStarted = false;
        } else if (c >= '<' && c <= '?') {
            prefix = c;
        } else if (c >= ' ' && c <= '/') {
            intermediate = c;
        } else if (c == 0x1b) {
            // An ESC inside a CSI drops it and starts a new escape.
            state = ESCAPE;
        } else if (c < ' ') {
            // Controls inside a sequence act at once, as on a real terminal.
            emulator.putChar(c);
        } else {
            // Counts the parameter in progress. ESC [ 12 ; 5 H: the ';' makes argCount 1 and H
            // makes it 2. ESC [ H leaves it 0. ESC [ 5 ; H gives 2, with the empty second
            // parameter reading as 0.
            if (argStarted || argCount > 0) {
                argCount = Math.min(argCount + 1, MAX_ARGS);
            }
            state = GROUND;
            csi(c);
        }
    }

    /** Argument i, or def when it is missing or 0. */
    private int arg(int i, int def) {
        return i < argCount && args[i] != 0 ? args[i] : def;
    }

    private void csi(char c) {
        if (intermediate != 0) {
            // DECSTR (CSI ! p), cursor style (CSI SP q) and the like change nothing drawn here.
            return;
        }
        // Rows for H, f and d count from the scroll top in origin mode and from the top of the
        // screen otherwise.
        int row = emulator.getCursorRow();
        int column = emulator.getCursorColumn();
        boolean origin = emulator.getBuffer().isOriginMode();
        int top = origin ? emulator.getScrollTop() : 0;
        switch (c) {
            case '@':
                emulator.insertCharacters(arg(0, 1));
                break;
            case 'A':
                // Relative moves treat a missing or 0 count as 1.
                emulator.setCursorPosition(column, row - arg(0, 1), 1);
                break;
            case 'B':
            case 'e':
                emulator.setCursorPosition(column, row + arg(0, 1), 1);
                break;
            case 'C':
            case 'a':
                emulator.setCursorPosition(column + arg(0, 1), row, 0);
                break;
            case 'D':
                emulator.setCursorPosition(column - arg(0, 1), row, 0);
                break;
            case 'E':
                emulator.setCursorPosition(0, row + arg(0, 1), 1);
                break;
            case 'F':
                emulator.setCursorPosition(0, row - arg(0, 1), 1);
                break;
            case 'G':
            case '`':
                // Parameters are 1-based and the emulator's positions are 0-based, hence the -1.
                emulator.repositionCursor(arg(0, 1) - 1);
                break;
            case 'H':
            case 'f':
                // ESC [ 3 ; 7 H with origin mode and scroll top 5 gives column 6, row 7; without
                // origin mode it gives row 2.
                emulator.setCursorPosition(arg(1, 1) - 1, top + arg(0, 1) - 1, origin ? 2 : 0);
                break;
            case 'I':
                emulator.scrollUp(arg(0, 1));
                break;
            case 'Z':
                emulator.scrollBufferUp(arg(0, 1));
                break;
            case 'J':
                emulator.eraseInDisplay(arg(0, 0));
                break;
            case 'K':
                emulator.eraseInLine(arg(0, 0));
                break;
            case 'L':
                // deleteLines opens blank lines at the cursor (insert line).
                emulator.deleteLines(arg(0, 1));
                break;
            case 'M':
                // insertLines removes lines at the cursor (delete line).
                emulator.insertLines(arg(0, 1));
                break;
            case 'P':
                emulator.insertBlankCells(arg(0, 1));
                break;
            case 'S':
                emulator.scrollRegionDown(arg(0, 1));
                break;
            case 'T':
                // Only the form with at most one parameter is acted on; with more, the sequence
                // does nothing.
                if (argCount <= 1) {
                    emulator.scrollRegionUp(arg(0, 1));
                }
                break;
            case 'X':
                emulator.deleteCells(arg(0, 1));
                break;
            case 'b':
                emulator.repeatLastChar(arg(0, 1));
                break;
            case 'c':
                // Only the unprefixed form with parameter 0 or none is answered.
                if (prefix == 0 && arg(0, 0) == 0) {
                    emulator.sendBytes(emulator.getRawBytes());
                }
                break;
            case 'd':
                emulator.setCursorPosition(column, top + arg(0, 1) - 1, origin ? 2 : 0);
                break;
            case 'g':
                emulator.clearTabStop(arg(0, 0));
                break;
            case 'h':
            case 'l':
                // Each parameter is a mode. With none, the loop still runs once, with mode 0.
                // Prefixes other than ? or none are ignored.
                for (int i = 0; i < Math.max(argCount, 1); i++) {
                    if (prefix == '?') {
                        emulator.setMode(args[i], c == 'h');
                    } else if (prefix == 0) {
                        emulator.setAnsiMode(args[i], c == 'h');
                    }
                }
                break;
            case 'm':
                if (prefix == 0) {
                    // No argument means 0, a reset.
                    int count = Math.max(argCount, 1);
                    // Passes exactly the parameters read: ESC [ 1 ; 31 m gives {1, 31} and 1, the
                    // index of the last one.
                    emulator.applyGraphicRendition(Arrays.copyOf(args, count), count - 1);
                }
                break;
            case 'n':
                // The ? prefix is passed on as a flag rather than used to filter the sequence.
                emulator.reportDeviceStatus(arg(0, 0), prefix == '?');
                break;
            case 'r':
                if (prefix == 0) {
                    // A missing top or bottom arrives as -1, the same value reset passes for both.
                    // ESC [ 2 ; 10 r gives 1 and 9.
                    emulator.setScrollMargins(arg(0, 0) - 1, arg(1, 0) - 1);
                }
                break;
            case 's':
                if (prefix == 0) {
                    // Only the unprefixed forms save or restore the cursor.
                    emulator.saveCursor();
                }
                break;
            case 'u':
                if (prefix == 0) {
                    emulator.restoreCursor();
                }
                break;
            default:
                break;
        }
    }

    /**
     * OSC 0, 1 and 2 set the title; OSC 4 sets palette colours and OSC 104 restores them; OSC SEC
     * hands a snippet run's exit code to the session's result.
     */
    private void oscEnd() {
        // Ground is set first, so a failing parse below does not leave the parser inside the
        // string.
        state = GROUND;
        String text = osc.toString();
        int semicolon = text.indexOf(';');
        // The code is the text before the first ';', or all of it if there is none; parts[0] holds
        // the same code and later parts are its fields.
        String code = semicolon < 0 ? text : text.substring(0, semicolon);
        String[] parts = text.split(";");
        try {
            switch (code) {
                case "0":
                case "1":
                case "2":
                    // Everything after the first ';' is the title, so a title may contain ';':
                    // 0;a;b gives a;b. With no ';' the title is empty.
                    emulator.setWindowTitle(semicolon < 0 ? "" : text.substring(semicolon + 1));
                    break;
                case "4":
                    // Fields come in index and colour pairs. 4;1;#ff0000;2;rgb:0/f/0 sets index 1
                    // to opaque red and index 2 to opaque green. A colour that parseColor rejects
                    // is skipped, a trailing unpaired index is ignored, and a non-numeric index
                    // ends the loop through the catch.
                    for (int i = 1; i + 1 < parts.length; i += 2) {
                        Integer color = parseColor(parts[i + 1]);
                        if (color != null) {
                            emulator.setTextColors(Integer.parseInt(parts[i]), color);
                        }
                    }
                    break;
                case "104":
                    for (int i = 1; i < parts.length; i++) {
                        emulator.setCharAttribute(Integer.parseInt(parts[i]));
                    }
                    break;
                case "SEC":
                    // Needs a value after SEC; a non-numeric value ends the command through the
                    // catch.
                    if (parts.length < 2) {
                        break;
                    }
                    IndexHolder result = new IndexHolder();
                    result.setIndex(Integer.parseInt(parts[1]));
                    // The result is stored under every session id whose emulator is this very
                    // object.
                    for (int id : SessionManager.getInstance().getTerminalSessionIds()) {
                        TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
                        if (session != null && session.getEmulator() == emulator) {
                            SessionManager.getInstance().putSnippetExecutionResult(id, result);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            // A malformed colour command is ignored, as xterm does.
        }
    }

    /** "rgb:rr/gg/bb" (1 to 4 hex digits a part) or "#rrggbb"; anything else is null. */
    private static Integer parseColor(String spec) {
        if (spec.startsWith("rgb:")) {
            String[] parts = spec.substring(4).split("/");
            if (parts.length != 3) {
                return null;
            }
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++) {
                // Each part is scaled by its own digit count: max is 15 for one digit, 255 for two
                // and 65535 for four. rgb:f/80/ffff gives 255, 128, 255.
                int max = (1 << (4 * parts[i].length())) - 1;
                rgb[i] = Integer.parseInt(parts[i], 16) * 255 / max;
            }
            return Color.rgb(rgb[0], rgb[1], rgb[2]);
        }
        if (spec.startsWith("#") && spec.length() == 7) {
            // Six hex digits with the alpha byte forced to ff, so the colour is opaque.
            return 0xff000000 | Integer.parseInt(spec.substring(1), 16);
        }
        return null;
    }

    /** ESC c: default modes and attributes, whole-screen scroll region, cleared screen, cursor home. */
    private void reset() {
        // Every listed private mode is turned off except 25, which is turned on.
        for (int mode : new int[]{1, 5, 6, 25, 1000, 1006, 1049}) {
            emulator.setMode(mode, mode == 25);
        }
        emulator.setAnsiMode(4, false);
        emulator.setAnsiMode(20, false);
        emulator.getBuffer().setAutoWrap(true);
        emulator.applyGraphicRendition(new int[0], 0);
        emulator.getBuffer().getCurrentAttributes().setAlternateCharset(false);
        emulator.setScrollMargins(-1, -1);
        // The screen is cleared and the cursor sent home only after the scroll region covers the
        // whole screen again.
        emulator.eraseInDisplay(2);
        emulator.setCursorPosition(0, 0, 0);
    }
}
