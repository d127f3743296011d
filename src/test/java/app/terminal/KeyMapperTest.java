/*
 * Checks the byte sequences the key mapper gives for special keys, the control characters Ctrl
 * makes from printable keys, the character a key press yields without Ctrl applied, and the mouse
 * reports MouseEncoder writes. Each test calls static methods only, so the tests share no state.
 */
package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import terminal.core.lib.MouseEncoder;

/** The bytes keys with modifiers and mouse taps turn into, in xterm's conventions. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperTest {

    @Test
    public void specialKeysSendXtermSequences() {
        assertEquals("\033[A", new String(KeyMapper.toChars(KeyCode.Key_UpArrow)));
        // The _APP variant is the application-cursor form, ESC O instead of ESC [.
        assertEquals("\033OA", new String(KeyMapper.toChars(KeyCode.Key_UpArrow_APP)));
        assertEquals("\033Ot", new String(KeyMapper.toChars(KeyCode.Key_F5_VT100)));
        assertEquals("\033[15~", new String(KeyMapper.toChars(KeyCode.Key_F5_XTERM)));
        assertEquals("\177", new String(KeyMapper.toChars(KeyCode.Key_BackSpace)));
        // A modifier key alone yields null, so callers must handle null.
        assertNull(KeyMapper.toChars(KeyCode.Key_Ctrl));
    }

    @Test
    public void ctrlMakesControlCharacters() {
        // Letters map case-insensitively to their place in the alphabet, so 'c' and 'C' both give
        // 3, the same as 'c' & 0x1f.
        assertEquals(3, KeyMapper.toControlChar('c'));
        assertEquals(3, KeyMapper.toControlChar('C'));
        assertEquals(0, KeyMapper.toControlChar(' '));
        assertEquals(27, KeyMapper.toControlChar('['));
        // Ctrl-7 gives 31 and Ctrl-? gives DEL (127), while a character with no control form, such
        // as '=', comes back unchanged.
        assertEquals(31, KeyMapper.toControlChar('7'));
        assertEquals(127, KeyMapper.toControlChar('?'));
        assertEquals('=', KeyMapper.toControlChar('='));
    }

    @Test
    public void keyPressesGiveTheirCharacterWithoutCtrlAndAlt() {
        KeyEvent shiftA = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON);
        assertEquals('A', KeyMapper.mapKey(KeyEvent.KEYCODE_A, shiftA));
        KeyEvent ctrlC = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON);
        // Ctrl is left out of the result, so turning 'c' into 3 is up to toControlChar.
        assertEquals('c', KeyMapper.mapKey(KeyEvent.KEYCODE_C, ctrlC));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aKeyWithoutCharacterIsRefused() {
        KeyMapper.mapKey(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
    }

    @Test
    public void tapsAreReportedInTheFormatTurnedOn() {
        // With format 0 each coordinate is one byte offset by 32, so column 1 becomes '!' and row
        // 2 becomes '"', and a release report with button code 3 ('#') follows.
        assertEquals("\033[M !\"\033[M#!\"", MouseEncoder.encode(0, 1, 2));
        // Format 2 writes decimal numbers with the button plus 32 (32 on press, 35 on release), so
        // column 300 stays exact.
        assertEquals("\033[32;300;2M\033[35;300;2M", MouseEncoder.encode(2, 300, 2));
        // In format 3 (SGR) the button is not offset, and a final 'm' instead of 'M' marks the
        // release.
        assertEquals("\033[<0;3;2M\033[<0;3;2m", MouseEncoder.encode(3, 3, 2));
        // In format 0 a column of 400 does not fit in a byte, so it is capped at 0xff.
        assertEquals("\033[M \u00ff\"", MouseEncoder.encode(0, 400, 2).substring(0, 6));
    }
}
