package com.server.auditor.ssh.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings section lists the connection rows; the keep-alive interval is typed in a dialog and kept only within its bounds. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferencesFragmentTest {

    @Test
    public void keepAliveIntervalIsStoredOnlyWithinItsBounds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsContainerFragment container = new SettingsContainerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        MainPreferencesFragment settings = (MainPreferencesFragment) container.getChildFragmentManager()
                .findFragmentById(R.id.settings_container);
        Preference interval = settings.findPreference("keep_alive_interval");
        assertEquals("60 seconds", interval.getSummary().toString());

        type(interval, "0");
        assertNull(TermiusStorage.getInstance().getPreferences().getString("keep_alive_interval", null));

        type(interval, "30");
        assertEquals("30", TermiusStorage.getInstance().getPreferences().getString("keep_alive_interval", null));
        assertEquals("30 seconds", interval.getSummary().toString());
    }

    private static void type(Preference preference, String text) {
        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
