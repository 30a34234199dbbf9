/*
 * Process-wide holder of one SharedPreferences. Every accessor is synchronized on the instance, so
 * an init on one thread and reads or writes on another see the same reference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the module in one SharedPreferences file, opened by init (FeatureAi.init
 * opens "shared_preferences_ai"). Before init, reads give the default and writes are dropped.
 */
public final class PrefsCache {

    private static final PrefsCache INSTANCE = new PrefsCache();

    private SharedPreferences prefs;

    private PrefsCache() {
    }

    public static PrefsCache getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String name) {
        // Takes the application context, so the long-lived singleton holds no activity. A second
        // init switches to the newly named file.
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public synchronized boolean isReady() {
        return prefs != null;
    }

    public synchronized String getString(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }

    public synchronized void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public synchronized int getInt(String key, int def) {
        return prefs == null ? def : prefs.getInt(key, def);
    }

    public synchronized void putInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        return prefs == null ? def : prefs.getBoolean(key, def);
    }

    public synchronized void putBoolean(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public synchronized void remove(String key) {
        if (prefs != null) prefs.edit().remove(key).apply();
    }
}
