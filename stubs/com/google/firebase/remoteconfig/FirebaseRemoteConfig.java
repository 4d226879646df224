// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here).
// There is no config server: a fetch completes without new values, so the values are the
// in-app defaults read from the XML given to setDefaultsAsync (a <defaultsMap> of <entry>
// key/value pairs).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings, including the fetch interval, have no effect here.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser p = application().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int e = p.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlResourceParser.START_TAG) tag = p.getName();
                else if (e == XmlResourceParser.END_TAG) tag = null;
                else if (e == XmlResourceParser.TEXT && "key".equals(tag)) key = p.getText().trim();
                else if (e == XmlResourceParser.TEXT && "value".equals(tag) && key != null) {
                    synchronized (values) {
                        values.put(key, p.getText().trim());
                    }
                }
            }
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
        return Tasks.forResult(null);
    }

    /** Nothing new is activated, because no remote values exist. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        synchronized (values) {
            // Only "true", in any case, reads as true here; the SDK also takes 1, t, yes, y and
            // on.
            return Boolean.parseBoolean(values.get(key));
        }
    }

    // The real SDK gets the application context from its own init provider.
    private static Context application() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
