/*
 * Runs the main activity from the real launcher through DrawerStart and checks three behaviours.
 * The PIN screen of a fresh install finishes at once over the hosts list. Each visible drawer item
 * shows its own visible fragment, apart from the two items that leave the activity. A second merge
 * conflict from the sync service does not open a second dialog. Everything runs on Robolectric's
 * main looper, which DrawerStart advances by fixed amounts of idle time.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each section of the drawer's menus opens its screen in the running main activity. */
@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    /** A fresh install stores no lock: the PIN screen that the start opens closes by itself over the hosts. */
    @Test
    public void aFreshInstallStartsUnlockedOnTheHosts() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        // started skips any other activities launched first; the PIN screen is then built from the
        // found intent and must already be finishing after setup.
        Intent pin = DrawerStart.started(drawer, PinScreenActivity.class);
        assertTrue(Robolectric.buildActivity(PinScreenActivity.class, pin).setup().get().isFinishing());
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BucketListFragment);
    }

    @Test(timeout = 240000)
    public void eachDrawerSectionOpensItsScreen() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        Set<Class<?>> screens = new HashSet<>();
        int sections = 0;
        for (int menuView : new int[] {R.id.nav_view, R.id.nav_view_bottom}) {
            Menu menu = ((NavigationView) drawer.findViewById(menuView)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // The themes item recreates the activity; the account items open other activities.
                if (!item.isVisible() || item.getItemId() == R.id.themes_nav_item || item.getItemId() == R.id.create_account_item) {
                    continue;
                }
                DrawerStart.open(drawer, item.getItemId());
                Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // getView is read only when a fragment exists, so an empty section fails with its
                // title rather than a NullPointerException.
                assertTrue(item.getTitle() + " shows nothing", shown != null && shown.getView().isShown());
                screens.add(shown.getClass());
                sections++;
            }
        }
        // Equal counts mean no two sections showed the same fragment class, which catches a drawer
        // item that leaves the previous screen in place.
        assertEquals(sections, screens.size());
    }

    /** Merge issues from two syncs: the second waits while the first one's dialog is open. */
    @Test
    public void aSecondMergeIssueDoesNotStackOnTheOpenOne() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        int shown = ShadowDialog.getShownDialogs().size();
        // Both results are full-sync conflicts with code 400 that differ only in object set.
        // Counting dialogs beforehand keeps any shown during the start from mattering.
        for (String type : new String[] {"group_set", "tag_set"}) {
            Bundle result = new Bundle();
            result.putString("bundle_action", "action_full_sync");
            result.putParcelable("bad_request_error_model", new Gson().fromJson("{\"error\": \"conflict\", "
                    + "\"object\": {\"id\": 7, \"local_id\": 1, \"object_set\": \"" + type + "\"}}", BulkBadRequest.class));
            drawer.onServiceCallback(400, result);
        }
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
