/*
 * Drives the port-forwarding rules screen under Robolectric. A host is stored first so that the
 * rule editor's host spinner has a row to select. The editor's three fields are then filled and
 * saved through the activity's menu. The result is checked in two places: the rules database
 * adapter and the recycler view list. Together these cover both storage and display of the new
 * rule.
 */
package com.server.auditor.ssh.client.portforwarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {

    @Test(timeout = 120000)
    public void aRuleAddedInTheEditorIsSavedAndListed() throws Exception {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        // Port 22 with a root identity whose password is empty; the same properties feed both the
        // host model and the stored SSH config, so the two agree.
        SshProperties ssh = new SshProperties(22, null, null, "UTF-8", new Identity("root", "", null, false), false, null);
        // The host is posted before the editor opens because the spinner is filled when the editor
        // is built, and the assert below expects it as the selected row.
        AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new Host("example.org", "Web", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));
        DrawerStart.open(drawer, R.id.pf_rules_nav_item);
        drawer.findViewById(R.id.floating_action_button).performClick();
        // Idling lets the editor's fragment transaction and spinner binding finish before any of
        // its views are looked up.
        DrawerStart.idle(1);
        View host = ((Spinner) drawer.findViewById(R.id.rule_host_spinner)).getSelectedView();
        assertEquals("Web", ((TextView) host.findViewById(R.id.header_text)).getText().toString());
        ((EditText) drawer.findViewById(R.id.editForLPort)).setText("8080");
        ((EditText) drawer.findViewById(R.id.editForHost)).setText("localhost");
        ((EditText) drawer.findViewById(R.id.editForRPort)).setText("80");
        // Save is an options menu item of the activity, so it is clicked through the activity's
        // shadow rather than through a view.
        shadowOf(drawer).clickMenuItem(R.id.save);
        DrawerStart.idle(1);

        // Only rows not marked deleted are returned, so a size of one means the save produced
        // exactly one live rule.
        List<RuleDBModel> saved = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals(8080, saved.get(0).getLocalPort());
        assertEquals("localhost", saved.get(0).getHost());
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the inactive rules' header and the new one
    }
}
