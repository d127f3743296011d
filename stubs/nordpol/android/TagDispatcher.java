package nordpol.android;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for nordpol's NFC tag dispatcher (nordpol.android), which the registry does not serve.
 * There is no NFC device here, so exclusive NFC reports NOT_AVAILABLE; a tag that arrives in an
 * intent is still handed to the listener.
 */
public final class TagDispatcher {
    public enum NfcStatus {
        AVAILABLE_ENABLED,
        AVAILABLE_DISABLED,
        NOT_AVAILABLE
    }

    private final OnDiscoveredTagListener listener;
    private final boolean dispatchOnUiThread;

    private TagDispatcher(OnDiscoveredTagListener listener, boolean dispatchOnUiThread) {
        this.listener = listener;
        this.dispatchOnUiThread = dispatchOnUiThread;
    }

    public static TagDispatcher get(Activity activity, OnDiscoveredTagListener listener,
                                    boolean handleUnavailableNfc, boolean disableSounds,
                                    boolean dispatchOnUiThread, boolean broadcomWorkaround,
                                    boolean noReaderMode) {
        return new TagDispatcher(listener, dispatchOnUiThread);
    }

    public NfcStatus enableExclusiveNfc() {
        Log.i("TagDispatcher", "No NFC device here: tag reading is not available");
        return NfcStatus.NOT_AVAILABLE;
    }

    public void disableExclusiveNfc() {
    }

    /** Hands a tag carried by the intent to the listener; returns whether there was one. */
    public boolean interceptIntent(Intent intent) {
        final Tag tag = intent != null ? (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) : null;
        if (tag == null) {
            return false;
        }
        if (dispatchOnUiThread) {
            new Handler(Looper.getMainLooper()).post(() -> listener.tagDiscovered(tag));
        } else {
            listener.tagDiscovered(tag);
        }
        return true;
    }
}
