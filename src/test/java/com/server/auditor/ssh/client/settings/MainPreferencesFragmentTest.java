package com.server.auditor.ssh.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.settings.preferences.NotificationPreferences;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.settings2.TerminalSettings;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's settings section: each handler's rows, and changes there reaching the session readers. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferencesFragmentTest {
    private SshNavigationDrawerActivity drawer;
    private MainPreferencesFragment settings;

    /** Starts the program and taps Settings in the drawer's bottom menu. */
    @Before
    public void openSettings() {
        drawer = DrawerStart.start();
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START, false);
        ((NavigationView) drawer.findViewById(R.id.nav_view_bottom)).getMenu().performIdentifierAction(R.id.settings_nav_item, 0);
        layout.closeDrawer(Gravity.START, false);
        idle();
        SettingsContainerFragment container = (SettingsContainerFragment) drawer.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        settings = (MainPreferencesFragment) container.getChildFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void eachHandlerSetsUpItsRows() {
        assertEquals(settings.getString(R.string.restore_subscription), row(R.string.settings_key_logout).getTitle().toString());
        assertEquals("Light", row(R.string.settings_key_theme).getSummary().toString());
        assertEquals("monokai/8/Source Code Pro", row(R.string.settings_key_font_settings).getSummary().toString());
        assertEquals("60 seconds", row(R.string.settings_key_keep_alive_interval).getSummary().toString());
        assertEquals("Disabled", row(R.string.settings_key_shake_action).getSummary().toString());
        assertEquals("Upgrade to Premium to use this", row(R.string.settings_key_fingerprint_enable).getSummary().toString());
        assertNull(row(R.string.settings_key_fingerprint_swipe_up));
        assertTrue(row(R.string.settings_key_notification).getOnPreferenceChangeListener() instanceof NotificationPreferences);
        assertEquals("Upgrade to Premium to use this", row(R.string.settings_key_lockpattern).getSummary().toString());
        assertNull(row(R.string.settings_key_pin_code_timer));
        assertEquals("Version 4.5.2", row(R.string.settings_key_rate_it).getSummary().toString());
    }

    @Test
    public void fontAndColourSchemeChosenInSettingsReachTheTerminalSettings() {
        Preference font = row(R.string.settings_key_font_settings);
        font.performClick();
        idle();
        View appearance = drawer.findViewById(R.id.content_frame);
        find(appearance, v -> v instanceof TextView && "tango".contentEquals(((TextView) v).getText())).performClick();
        find(appearance, v -> v instanceof TextView && "Larger".contentEquals(((TextView) v).getText())).performClick();
        find(appearance, v -> v instanceof TextView && "Save".contentEquals(((TextView) v).getText())).performClick();
        idle();

        TerminalSettings terminal = new TerminalSettings(TermiusStorage.getInstance().getPreferences(),
                drawer.getAssets(), null, 480, 640, 80, 20, 1f);
        assertEquals("tango", terminal.getColorScheme());
        assertEquals(9, terminal.getFontSize());
    }

    @Test
    public void keepAliveIntervalReachesTheConnectionsOnlyWithinItsBounds() {
        Preference interval = row(R.string.settings_key_keep_alive_interval);
        type(interval, "0");
        assertNull(TermiusStorage.getInstance().getPreferences().getString("keep_alive_interval", null));

        type(interval, "30");
        assertEquals("30 seconds", interval.getSummary().toString());
        assertEquals(30, new ConnectionPreferences(TermiusStorage.getInstance().getPreferences()).getKeepAliveInterval());
    }

    private Preference row(int keyRes) {
        return settings.findPreference(settings.getString(keyRes));
    }

    private static void type(Preference preference, String text) {
        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
