/*
 * Holds the terminal bell's on/off flags, a font size and a word list, together with the bell
 * ringtone, the vibrator service and a TerminalSettings snapshot. The constructor loads all of
 * these from the application context and preferences, and switches alert and bell on. It sets the
 * ringtone's audio attributes only when the bell-sound preference is on. The flag setters just
 * store values; nothing here plays a sound or vibrates.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import app.completion.Word;

import java.util.ArrayList;

public final class BellViewModel extends ViewModel
    implements TerminalFontView {

    /**
     * Stays 0 until setFontSize is called.
     */
    private float fontSize;
    /**
     * Created once; getItems returns this same list, so all callers share and modify one instance.
     */
    private final ArrayList<Word> items;
    private boolean ringtoneEnabled;
    private boolean vibrationEnabled;
    private boolean bellEnabled;
    private boolean notifyEnabled;
    private boolean alertEnabled;
    private final Uri ringtoneUri;
    /**
     * RingtoneManager.getRingtone can return null, so readers of getRingtone must check for it.
     */
    private Ringtone ringtone;

    private TerminalSettings settings;
    private Vibrator vibrator;

    public final void setRingtoneEnabled(boolean setSpecificSound) {
        this.ringtoneEnabled = setSpecificSound;
    }

    public final void setVibrationEnabled(boolean enableVibration) {
        this.vibrationEnabled = enableVibration;
    }

    public final void setBellEnabled(boolean enableBell) {
        this.bellEnabled = enableBell;
    }

    @Override public void setFontSize(float value) {

        this.fontSize = value;
    }

    public final void setNotifyEnabled(boolean setNotify) {
        notifyEnabled = setNotify;
    }

    public final void setAlertEnabled(boolean setAlert) {
        alertEnabled = setAlert;
    }

    @Override public float getFontSize() {
        return this.fontSize;
    }

    public final ArrayList<Word> getItems() {
        return this.items;
    }

    public final boolean isRingtoneEnabled() {
        return ringtoneEnabled;
    }

    public final boolean isBellEnabled() {
        return bellEnabled;
    }

    public final Ringtone getRingtone() {
        return ringtone;
    }

    public final TerminalSettings getSettings() {
        return settings;
    }

    public final Vibrator getVibrator() {
        return vibrator;
    }

    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public final boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public final boolean isAlertEnabled() {
        return alertEnabled;
    }

    public BellViewModel() {
        Context context = TermiusApplication.getTermiusAppContext();
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bell);

        this.ringtoneUri = uri;
        // Preferences are read once here, so later preference changes are not seen by this view
        // model.
        this.settings = new TerminalSettings(TermiusStorage.getInstance().getPreferences());
        this.ringtone = RingtoneManager.getRingtone(TermiusApplication.getTermiusAppContext(), this.ringtoneUri);
        Object systemService = TermiusApplication.getTermiusAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Null when the service is missing or is not a Vibrator; callers of getVibrator must
        // handle that.
        this.vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
        this.items = new ArrayList<>();
        // Alert and bell start on, while the ringtone, vibration and notify flags start off.
        this.alertEnabled = true;
        this.bellEnabled = true;
        // Must run after settings and ringtone are assigned, because it reads both.
        applyAudioAttributes();

    }

    @Override
    public void attachView(TerminalFontView.ViewListener view) {
        // The listener is not stored; it gets one immediate refresh only.
        view.onRefresh();
    }

    private void applyAudioAttributes() {
        // Skipped when the bell-sound preference is off or no ringtone was created, leaving the
        // ringtone's default attributes.
        if (this.settings.isBellSound()) {
            Ringtone rin = this.ringtone;
            if (rin != null) {
                AudioAttributes audio = (new AudioAttributes.Builder()).setContentType(4).setUsage(5).build();
                rin.setAudioAttributes(audio);
            }
        }

    }
}
