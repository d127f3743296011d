package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registry does
 * not serve. No remote config service is reachable from here: the client holds the defaults that
 * the app sets from its defaults XML and returns them; a fetch fails and says so, and activation
 * finds nothing new.
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value != null ? value : DEFAULT_VALUE_FOR_STRING;
        }
    }

    /**
     * Reads a defaults map: {@code <defaultsMap><entry><key>..</key><value>..</value></entry>..}.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : DEFAULT_VALUE_FOR_STRING);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            // New defaults are merged into earlier ones here, whereas Firebase replaces the whole
            // defaults set on each call.
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored here, whereas Firebase keeps them and applies their fetch
        // interval and timeout.
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        return Tasks.forException(new IOException("No remote config service is reachable"));
    }

    /** Nothing was ever fetched, so nothing new is activated. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(unused -> activate());
    }
}
