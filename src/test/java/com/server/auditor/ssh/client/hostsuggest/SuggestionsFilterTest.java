package com.server.auditor.ssh.client.hostsuggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Quick connect's suggestion filter: every query word must match, and the command hints follow the first word. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsFilterTest {

    private static Host host(String address, String alias) {
        Host host = new Host(address);
        host.setAlias(alias);
        host.setConfig(ConnectionType.ssh, new SshProperties());
        return host;
    }

    @Test
    public void queryKeepsRowsThatMatchEveryWordUnderTheirSectionHeader() {
        Host web = host("web.example.org", "Web");
        Host db = host("db.example.org", "Database");
        List<UsedHost> noHistory = Collections.emptyList();
        SuggestionsFilter filter = new SuggestionsFilter();
        filter.setSources(new SuggestionsBuilder(Arrays.asList(web, db), noHistory).getItems(),
                Collections.<SuggestionItem>emptyList());
        filter.setEnabled(true);

        filter.filter("EXAMPLE web");
        List<SuggestionItem> rows = filter.getFiltered();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isHeader());
        assertEquals(R.string.suggestions, rows.get(0).getTitleResId());
        assertSame(web, rows.get(1).getConnection());
        assertTrue(filter.isDetailed());

        filter.filter("telnet");
        rows = filter.getFiltered();
        assertEquals(2, rows.size());
        assertEquals("telnet ", rows.get(1).getTitle());

        filter.setEnabled(false);
        filter.filter("web");
        assertTrue(filter.getFiltered().isEmpty());
        assertFalse(filter.isEnabled());
    }
}
