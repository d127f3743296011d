/*
 * Feeds text through a TextProcessor into a 10-column, 4-row emulator, then reads its cell grid
 * back as trimmed rows joined with '|'. The callback set in setUp collects the bytes the emulator
 * writes back, such as replies to status queries, and records any size it asks for. Each test
 * starts from a new emulator.
 */
package app.terminal.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import app.terminal.EmulatorCallback;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import terminal.screen.CellStyle;
import terminal.screen.CellUtils;
import terminal.screen.TerminalCell;
import terminal.screen.TextProcessor;

/** Feeds the emulator what a shell and full-screen programs write, and reads the screen it holds. */
@RunWith(RobolectricTestRunner.class)
public class TerminalEmulatorTest {
    private TerminalEmulator emulator;
    private TextProcessor processor;
    /**
     * Collects the replies in order, so a test can compare them all as one string.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private int[] resized;

    @Before
    public void setUp() {
        emulator = EmulatorFactory.create("xterm-256color", 10, 4);
        processor = new TextProcessor(emulator);
        emulator.setCallback(new EmulatorCallback() {
            @Override
            public void sendBytes(byte[] bytes) {
                sent.write(bytes, 0, bytes.length);
            }

            @Override
            public void onSizeChanged(int rows, int columns) {
                resized = new int[]{rows, columns};
            }
        });
    }

    private void feed(String text) {
        processor.process(text);
    }

    private String row(int row) {
        StringBuilder text = new StringBuilder();
        for (TerminalCell cell : emulator.getCells()[row]) {
            text.append(CellUtils.getChar(cell));
        }
        // Trailing blanks are dropped so erased cells and unwritten cells read the same, while
        // blanks inside a row stay.
        return text.toString().replaceAll(" +$", "");
    }

    private String screen() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < emulator.getRowCount(); i++) {
            text.append(row(i)).append('|');
        }
        return text.toString();
    }

    private CellStyle style(int row, int column) {
        return emulator.getCells()[row][column].getStyle();
    }

    @Test
    public void textWrapsAndScrollsIntoScrollback() {
        feed("$ ls\r\na b\r\nabcdefghijKL\r\nend");
        // Five lines on four rows push "$ ls" into scrollback, and the 12-letter line wraps after
        // ten columns.
        assertEquals("a b|abcdefghij|KL|end|", screen());
        assertEquals(1, emulator.getBottomIndex());
        // A negative value moves the view one line back into scrollback, which shows the line that
        // left the screen.
        emulator.moveCursorUp(-1);
        assertEquals("$ ls|a b|abcdefghij|KL|", screen());
        emulator.compactBuffer();
        // A backspace from the pending wrap at the end of the line lands left of the last column.
        feed("\r\n\tab\bX\007");
        assertEquals("        Xb", row(3));
    }

    @Test
    public void graphicRenditionSetsCellColours() {
        feed("\033[1;31mA\033[0mB\033[38;5;200;48;2;1;2;3mC\033[39mD\033[94;7mE\033[mF");
        assertTrue(style(0, 0).isBold());
        assertEquals(1, style(0, 0).getForeground());
        assertEquals(new CellStyle(), style(0, 1));
        assertEquals(200, style(0, 2).getForeground());
        // A direct RGB colour keeps its low 24 bits together with RGB_FLAG, which sets it apart
        // from a palette index such as 200.
        assertEquals(CellStyle.RGB_FLAG | (Color.rgb(1, 2, 3) & 0xffffff), style(0, 2).getBackground());
        // SGR 39 resets the foreground only, so the background set for C carries over to D.
        assertEquals(CellStyle.DEFAULT_COLOR, style(0, 3).getForeground());
        assertEquals(style(0, 2).getBackground(), style(0, 3).getBackground());
        // Bright colour 94 maps to palette index 12, which is 8 plus basic blue 4.
        assertEquals(12, style(0, 4).getForeground());
        assertTrue(style(0, 4).isInverse());
        assertEquals(new CellStyle(), style(0, 5));
    }

    @Test
    public void cursorMovesAndReportsItsPosition() {
        feed("\033[3;4HX\033[AY\033[2DZ\033[BW\033[1GV\033[2dU\0337\033[HT\0338S");
        // Traced from 0: X at (2,3); up to (1,4) for Y; two left for Z at (1,3); down for W at
        // (2,4); column 1 puts V at (2,0); row 2 puts U at (1,1); the cursor is saved at (1,2), T
        // goes home, and the restore puts S at (1,2).
        assertEquals("T| USZY|V  XW||", screen());
        feed("\033[4;10H\033[6n\033[c");
        // The position report counts from 1, so the last cell is row 4, column 10.
        assertEquals("\033[4;10R\033[?62;1;6;22c", new String(sent.toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void eraseAndCharacterEditing() {
        feed("0123456789\r\nabcdefghij\r\nABCDEFGHIJ\033[2;5H\033[K\033[1;3H\033[1K\033[3;3H\033[2P\033[2@\033[X");
        // EL at column 5 clears "efghij" and EL 1 at column 3 blanks "012". On row 3, deleting two
        // cells at column 3 drops "CD", inserting two opens blanks there, and ECH erases a cell
        // that is already blank.
        assertEquals("   3456789|abcd|AB  EFGHIJ||", screen());
        feed("\033[2;2H\033[J");
        assertEquals("   3456789|a|||", screen());
        feed("\033[1J");
        assertEquals("||||", screen());
        // A tab stop set at the pending wrap of a full line is ignored.
        feed("\033[H0123456789\033Hx");
        assertEquals("0123456789|x|||", screen());
    }

    @Test
    public void scrollRegionKeepsLinesOutsideIt() {
        feed("top\r\na\r\nb\r\nbottom\033[2;3r\033[3;1H\nc\033[2;1H\033Mx\033[L");
        // The region covers rows 2 and 3. The line feed at its bottom drops "a"; reverse index at
        // its top pushes "b" down and "c" out; IL then moves x down and "b" out. "top" and
        // "bottom" never move.
        assertEquals("top||x|bottom|", screen());
        feed("\033[M");
        assertEquals("top|x||bottom|", screen());
        feed("\033[M\033[J");
        assertEquals("top|||bottom|", screen());
        // With the region reset, a line feed on the last row scrolls the whole screen and "top"
        // leaves.
        feed("\033[r\033[4;1H\n");
        assertEquals("||bottom||", screen());
    }

    @Test
    public void alternateScreenIsClearedAndLeftAsItWas() {
        feed("prompt$ \033[?1049h");
        assertTrue(emulator.isAlternateScreen());
        assertEquals("||||", screen());
        feed("\033[2;2Hvim");
        feed("\033[?1049l");
        assertFalse(emulator.isAlternateScreen());
        // Leaving restores the main screen's lines and its cursor, at column 8 after "prompt$ ".
        assertEquals("prompt$||||", screen());
        assertEquals(8, emulator.getCursorColumn());
    }

    @Test
    public void resizeReflowsWrappedLinesAndKeepsTheCursorRow() {
        feed("abcdefgh\r\n1\r\n2\r\n3");
        emulator.resizeBuffer(4, 5);
        // At width 5, "abcdefgh" splits into "abcde" and "fgh", so five lines sit on four rows and
        // "abcde" goes to scrollback.
        assertEquals("fgh|1|2|3|", screen());
        assertEquals(1, emulator.getBottomIndex());
        emulator.resizeBuffer(4, 10);
        assertEquals("abcdefgh|1|2|3|", screen());
        emulator.resizeBuffer(2, 10);
        assertEquals("2|3|", screen());
        // Shrinking to two rows drops the lines above the cursor, so the cursor stays on the last
        // row.
        assertEquals(1, emulator.getCursorRow());
        feed("\033[?3h");
        // DECCOLM (?3h) asks for 132 columns through onSizeChanged and keeps the row count.
        assertEquals(2, resized[0]);
        assertEquals(132, resized[1]);
    }

    @Test
    public void wideCharactersLineDrawingTitleAndMouseModes() {
        feed("\u4e2da\033(0qx\033(Bq\033]0;my title\007");
        assertEquals('\u4e2d', emulator.getCells()[0][0].getChar());
        assertEquals(CellUtils.FILL_CELL.getChar(), emulator.getCells()[0][1].getChar());
        // The wide character's second cell reads as '\0'. Under ESC ( 0, q and x become U+2500 and
        // U+2502; after ESC ( B, q is plain again.
        assertEquals("\u4e2d\0a\u2500\u2502q", row(0));
        assertEquals("my title", emulator.getWindowTitle());
        feed("\033[?1002;1006h");
        // 1002 turns on button-event tracking (mode 2), and 1006 turns on the SGR format (3).
        assertEquals(2, emulator.getMouseMode());
        assertEquals(3, emulator.getMouseFormat());
    }
}
