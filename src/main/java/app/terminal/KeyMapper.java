package app.terminal;

import android.view.KeyEvent;

/**
 * Turns keys into the characters a terminal expects.
 */
public final class KeyMapper {
    private KeyMapper() {
    }

    /** The sequence of a special key, or null for a key that sends nothing (a modifier). */
    public static char[] toChars(KeyCode key) {
        return key.sequence == null ? null : key.sequence.toCharArray();
    }

    /**
     * The character Ctrl makes of key: letters and @ [ \ ] ^ _ give codes 0 to 31, space and 2
     * give NUL, 3 to 7 give ESC to US, 8 and ? give DEL. Other keys are unchanged.
     */
    public static char toControlChar(char key) {
        if (key >= 'a' && key <= 'z') {
            return (char) (key - 'a' + 1);
        }
        if (key >= '@' && key <= '_') {
            return (char) (key - '@');
        }
        if (key == ' ' || key == '2') {
            return 0;
        }
        if (key >= '3' && key <= '7') {
            return (char) (key - '3' + 27);
        }
        if (key == '8' || key == '?') {
            return 127;
        }
        return key;
    }

    /**
     * The character of a key press without Ctrl and Alt, which the caller applies itself.
     *
     * @throws IllegalArgumentException for a key with no character, such as a lone Shift or a dead key
     */
    public static char mapKey(int keyCode, KeyEvent event) {
        int meta = event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK);
        int c = event.getUnicodeChar(meta);
        if (c <= 0) {
            throw new IllegalArgumentException("No character for key " + keyCode);
        }
        return (char) c;
    }
}
