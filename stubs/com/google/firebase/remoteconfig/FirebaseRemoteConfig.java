// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not in this build.
// Own code written from this project's calls. No server is fetched: values are the defaults read from
// the XML resource given to setDefaultsAsync (a <defaultsMap> of <entry><key>..</key><value>..</value></entry>).
// A system property "standin.remoteconfig.<key>" overrides a key (for tests and the start command).
// Missing keys answer "" / false / 0, as the real client does.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the XML at once on the calling thread and returns a finished Task; Firebase does this
     * in the background.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Map<String, String> read;
            XmlResourceParser parser = applicationContext().getResources().getXml(resourceId);
            try {
                read = readDefaults(parser);
            } finally {
                parser.close();
            }
            synchronized (defaults) {
                defaults.clear();
                defaults.putAll(read);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "cannot read defaults " + resourceId, e);
            return Tasks.forException(e);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Nothing is fetched, so nothing new is activated: a completed Task with false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String value(String key) {
        String override = System.getProperty("standin.remoteconfig." + key);
        if (override != null) {
            return override;
        }
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    private static Map<String, String> readDefaults(XmlPullParser parser) throws Exception {
        Map<String, String> read = new HashMap<>();
        String key = null;
        String value = null;
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("entry".equals(tag)) {
                    key = null;
                    value = null;
                }
            } else if (event == XmlPullParser.TEXT) {
                if ("key".equals(tag)) {
                    key = parser.getText().trim();
                } else if ("value".equals(tag)) {
                    value = parser.getText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    read.put(key, value == null ? "" : value);
                }
                tag = null;
            }
        }
        return read;
    }

    /** The running application, as the real SDK gets it from its own start-up provider. */
    private static Context applicationContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
