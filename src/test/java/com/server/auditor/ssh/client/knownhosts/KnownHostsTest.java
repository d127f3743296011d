/*
 * Exercises the known hosts section of the main activity end to end. A host key posted through the
 * API adapter appears in the section's list, and a search typed in a different letter case still
 * finds it. A long press followed by the action bar's delete then removes it from both the
 * database and the list. DrawerStart supplies the start, the menu taps and the main-looper idling
 * that lets each step's work finish.
 */
package com.server.auditor.ssh.client.knownhosts;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnownHostsTest {

    @Test(timeout = 120000)
    public void aKnownHostIsListedAndDeleted() throws Exception {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        AdapterRegistry.getInstance().getKnownHostsApiAdapter().postItem(
                new KnownHostsDBModel("example.org", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIA"));
        DrawerStart.open(drawer, R.id.known_hosts_nav_item);
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // Search ignores case.
        MenuItem search = ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Example", false);
        // Idling the main looper lets the queued filtering run before the count is read.
        DrawerStart.idle(1);
        assertEquals(1, list.getAdapter().getItemCount());
        search.collapseActionView();
        DrawerStart.idle(1);

        // A long press on the only row brings up the action bar with the delete item, whose button
        // actionItem then finds anywhere in the window.
        list.getChildAt(0).findViewById(R.id.clickable_layout).performLongClick();
        DrawerStart.idle(1);
        actionItem(drawer.getWindow().getDecorView(), R.id.delete).performClick();
        DrawerStart.idle(1);

        assertEquals(0, AdapterRegistry.getInstance().getKnownHostsDBAdapter().getItemListWhichNotDeleted().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The action bar's button of a menu item, which carries the item rather than its id. */
    private static View actionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        // Depth-first over the view tree; the first match wins, and null comes back when none
        // exists, so a missing button fails the test with a NullPointerException.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = actionItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
}
