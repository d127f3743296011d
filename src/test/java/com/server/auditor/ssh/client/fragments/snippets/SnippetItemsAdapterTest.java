package com.server.auditor.ssh.client.fragments.snippets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The snippets list's rows: a header, a knock sequence read out, a script shown unless it is the title. */
@RunWith(RobolectricTestRunner.class)
public class SnippetItemsAdapterTest {

    @Test
    public void rowsShowHeadersKnockSequencesAndScripts() {
        List<SnippetItemsAdapter.ListItem> items = Arrays.asList(
                new SnippetItemsAdapter.ListItem("Port knocking"),
                new SnippetItemsAdapter.ListItem(new PortKnockingItem("Open ssh", "22:TCP,500:P,53:UDP", 1)),
                new SnippetItemsAdapter.ListItem(new SnippetItem("Uptime", "uptime", 2)),
                new SnippetItemsAdapter.ListItem(new SnippetItem("ls", "ls", 3)));
        SnippetItemsAdapter adapter = new SnippetItemsAdapter(items, null);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TermiusWhite));

        assertEquals("Port knocking", text(bind(adapter, parent, 0), R.id.header_text));
        View knock = bind(adapter, parent, 1);
        assertEquals("Open ssh", text(knock, R.id.header_text));
        assertEquals("tcp: 22, pause: 500ms, udp: 53", text(knock, R.id.footer_text));
        assertEquals("uptime", text(bind(adapter, parent, 2), R.id.footer_text));
        assertEquals(View.GONE, bind(adapter, parent, 3).findViewById(R.id.footer_text).getVisibility());
    }

    private static View bind(SnippetItemsAdapter adapter, FrameLayout parent, int position) {
        BaseViewHolder<SnippetItemsAdapter.ListItem> holder =
                adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
