/*
 * Drives a TerminalView inside a Robolectric activity with synthetic touches and checks what its
 * selection manager copies. The test writes two lines into a session's emulator and hands the
 * session to a fragment through its session model. It then starts copy mode with a press, drags to
 * the second row, reads the selection, and taps an empty cell.
 */
package terminal.core.lib.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import app.session.base.NullTerminalSession;
import app.settings.TerminalSettings;
import app.terminal.model.TransportType;
import app.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;
import com.valmenex.terminal.view.TerminalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import terminal.screen.TextProcessor;

/** A long press and a drag on a terminal tab's view select text on the emulator's screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectionManagerTest {

    @Test
    public void dragSelectsTextAcrossRowsAndTapCancels() throws Exception {
        TerminalSession session = new TerminalSession(20, 4, 200, 80,
                new NullTerminalSession(TransportType.SSH), "UTF-8");
        // Row 0 holds "hello world" plus three spaces, and CRLF moves output to row 1 column 0, so
        // "world" spans columns 6 to 10 and "second" columns 0 to 5.
        new TextProcessor(session.getEmulator()).process("hello world   \r\nsecond line");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The session is stored under id 7 before the fragment with that same id is created, which
        // links the two.
        TerminalFragment.getSessionModel(activity, 7).setTerminalState(session);
        TerminalFragment fragment = TerminalFragment.newInstance(7);
        // commitNow attaches the fragment at once, so requireView on the next line has a view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TerminalView view = fragment.requireView().findViewById(R.id.terminalView);
        TerminalSettings settings = view.getTerminalSettings();

        // Press at column 6 row 0, the 'w' of "world", then drag to column 5 row 1, the 'd' ending
        // "second".
        view.startCopyMode(touch(MotionEvent.ACTION_DOWN, 6, 0, settings));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 1, settings));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 1, settings));

        SelectionManager selection = view.getTerminalSelectionManager();
        StringBuilder text = new StringBuilder();
        int count = selection.appendSelection(text);
        // Row 0's trailing spaces are dropped and rows are joined by a newline; 12 is 5 + 1 + 6
        // characters.
        assertEquals("world\nsecond", text.toString());
        assertEquals(12, count);

        // A press and release with no movement at column 15 of the empty last row ends the
        // selection.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 15, 3, settings));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 3, settings));
        assertFalse(selection.isActive());
    }

    private static MotionEvent touch(int action, int column, int row, TerminalSettings settings) {
        // Adding 0.5 aims at the cell's centre: column 6 maps to x = 6.5 character widths, away
        // from cell borders.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                (column + 0.5f) * settings.getCharWidth(), (row + 0.5f) * settings.getLineHeight(), 0);
    }
}
