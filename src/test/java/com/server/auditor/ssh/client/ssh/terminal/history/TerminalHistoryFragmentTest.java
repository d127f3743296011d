/*
 * Feeds the history page a command list with a duplicate, so three commands become two rows. A tap
 * on a row passes its item to the select listener. A long press starts selection mode, and after
 * that taps select rows instead of choosing them. row() measures and lays out the list at a fixed
 * 480 by 800 before every lookup, because view holders exist only for laid-out rows.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The side panel's history page lists each command once; a tap chooses it unless items are selected. */
@RunWith(RobolectricTestRunner.class)
public class TerminalHistoryFragmentTest {

    @Test
    public void tapChoosesACommandAndSelectionModeTogglesInstead() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TerminalHistoryFragment fragment = new TerminalHistoryFragment();
        List<SnippetItem> chosen = new ArrayList<>();
        fragment.setSelectListener(chosen::add);
        fragment.setHistoryCommands(Arrays.asList("ls -l", "cd /tmp", "ls -l"));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Rows are filled asynchronously, so this waits up to 50 rounds of 20 ms; the assert after
        // it fails if they never arrive.
        for (int i = 0; i < 50 && fragment.getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, fragment.getItemCount());

        RecyclerView list = (RecyclerView) fragment.requireView();
        row(list, 0).performClick();
        assertEquals(1, chosen.size());

        // A handled long press returns true and selects row 1. The next tap on row 0 adds that row
        // to the selection instead of choosing it, so chosen stays at one.
        assertTrue(row(list, 1).performLongClick());
        row(list, 0).performClick();
        assertEquals(1, chosen.size());
        assertTrue(fragment.isItemSelected(0) && fragment.isItemSelected(1));
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
