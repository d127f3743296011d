package com.server.auditor.ssh.client.ssh.terminal.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 50 && fragment.getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, fragment.getItemCount());

        RecyclerView list = (RecyclerView) fragment.requireView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, chosen.size());

        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, chosen.size());
        assertTrue(fragment.isItemSelected(0) && fragment.isItemSelected(1));
    }
}
