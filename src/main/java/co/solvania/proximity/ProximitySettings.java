/*
 * Keeps durations in SharedPreferences as seconds and converts them to milliseconds on read,
 * falling back to built-in defaults for keys never stored. update overwrites only what the server
 * sent, while the listen-only flag is set locally. One instance is cached per application context,
 * and the API credentials are read through SettingsStore.
 */
package co.solvania.proximity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings: defaults overridden by the server's app/settings answer, persisted.
 */
class ProximitySettings {

    private static final String PREFERENCES = "co.solvania.proximity.settings";
    private static final String SETTINGS_INTERVAL = "settings_interval";
    private static final String NEARBY_INTERVAL = "nearby_interval";
    private static final String MIN_NEARBY_INTERVAL = "min_nearby_interval";
    private static final String RETRY_INTERVAL = "retry_interval";
    private static final String DEFAULT_DWELL = "default_dwell";
    private static final String DEFAULT_HOVER = "default_hover";
    private static final String DEFAULT_GEOFENCE_DWELL = "default_geofence_dwell";
    private static final String LOG_LEVEL = "log_level";
    private static final String DEBUG_MESSAGES = "debug_messages";
    private static final String LISTEN_ONLY = "listen_only";

    private static ProximitySettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private ProximitySettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static synchronized ProximitySettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the cached instance, so it never keeps an
        // outdated context.
        if (instance == null || instance.context != appContext) {
            instance = new ProximitySettings(appContext);
        }
        return instance;
    }

    /**
     * Stores the values that the server sent; values left out keep the current setting.
     */
    void update(RemoteSettingsResponse response) {
        SharedPreferences.Editor editor = preferences.edit();
        putIfSet(editor, SETTINGS_INTERVAL, response.getSettingsIntervalSeconds());
        putIfSet(editor, NEARBY_INTERVAL, response.getNearbyIntervalSeconds());
        putIfSet(editor, MIN_NEARBY_INTERVAL, response.getMinNearbyIntervalSeconds());
        putIfSet(editor, RETRY_INTERVAL, response.getRetryIntervalSeconds());
        putIfSet(editor, DEFAULT_DWELL, response.getDefaultDwellSeconds());
        putIfSet(editor, DEFAULT_HOVER, response.getDefaultHoverSeconds());
        putIfSet(editor, DEFAULT_GEOFENCE_DWELL, response.getDefaultGeofenceDwellSeconds());
        if (response.getLogLevel() != null) {
            editor.putString(LOG_LEVEL, response.getLogLevel());
        }
        if (response.getDebugMessages() != null) {
            editor.putBoolean(DEBUG_MESSAGES, response.getDebugMessages());
        }
        // apply writes to disk asynchronously; getters on this instance see the new values at
        // once.
        editor.apply();
    }

    private static void putIfSet(SharedPreferences.Editor editor, String key, Number seconds) {
        if (seconds != null) {
            // longValue drops any fraction; for example, 2.5 seconds is stored as 2.
            editor.putLong(key, seconds.longValue());
        }
    }

    private long millis(String key, long defaultSeconds) {
        // Example: the nearby interval defaults to 900 s, giving 900000 ms; a stored 300 gives
        // 300000 ms.
        return preferences.getLong(key, defaultSeconds) * 1000L;
    }

    long getSettingsIntervalMillis() {
        return millis(SETTINGS_INTERVAL, 60 * 60);
    }

    long getNearbyIntervalMillis() {
        return millis(NEARBY_INTERVAL, 15 * 60);
    }

    long getMinNearbyIntervalMillis() {
        return millis(MIN_NEARBY_INTERVAL, 60);
    }

    long getRetryIntervalMillis() {
        return millis(RETRY_INTERVAL, 60);
    }

    int getDefaultDwellMillis() {
        // With no server value, 60 s gives 60000 ms, which is used when an item's own dwell time
        // is 0.
        return (int) millis(DEFAULT_DWELL, 60);
    }

    int getDefaultHoverMillis() {
        return (int) millis(DEFAULT_HOVER, 10);
    }

    int getDefaultGeofenceDwellMillis() {
        return (int) millis(DEFAULT_GEOFENCE_DWELL, 5 * 60);
    }

    String getLogLevel() {
        // The "debug" default maps to Log.DEBUG in Logger.toLevel.
        return preferences.getString(LOG_LEVEL, "debug");
    }

    boolean isDebugMessages() {
        return preferences.getBoolean(DEBUG_MESSAGES, false);
    }

    boolean isListenOnlyMode() {
        return preferences.getBoolean(LISTEN_ONLY, false);
    }

    void setListenOnlyMode(boolean listenOnly) {
        preferences.edit().putBoolean(LISTEN_ONLY, listenOnly).apply();
    }

    String getApiId() {
        return SettingsStore.getApiId(context);
    }

    String getApiSecret() {
        return SettingsStore.getApiSecret(context);
    }
}
