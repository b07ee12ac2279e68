/*
 * Static accessors over one private SharedPreferences file, always opened through the application
 * context so that any Context works. Setters use apply, which changes the in-memory values at once
 * and writes to disk in the background, so a read right after a write already sees the new value.
 * The three mark methods keep a per-geofence state (entered, then optionally dwelled, cleared on
 * exit) that filters repeated transitions before they are reported.
 */
package co.solvania.proximity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

/**
 * The library's own state, kept in SharedPreferences: the host app's choices (paused,
 * foreground-only, credentials, custom id), the registered geofence targets and which geofence
 * events were reported.
 */
final class SettingsStore {

    private static final String PREFERENCES = "co.solvania.proximity.store";
    private static final String PAUSED = "paused";
    private static final String FOREGROUND_ONLY = "foreground_only";
    private static final String API_ID = "api_id";
    private static final String API_SECRET = "api_secret";
    private static final String CUSTOM_ID = "custom_id";
    private static final String GEOFENCE_TARGETS = "geofence_targets";
    private static final String ENTERED = "geofence_entered_";
    private static final String DWELLED = "geofence_dwelled_";

    private SettingsStore() {
    }

    private static SharedPreferences preferences(Context context) {
        // The platform caches preferences by name, so repeated calls return the same object, and
        // the application context keeps no Activity alive.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Opens the store, so that its file is loaded before the first read.
     */
    static void init(Context context) {
        preferences(context);
    }

    static boolean isPaused(Context context) {
        // With nothing stored, the library starts unpaused and not foreground-only.
        return preferences(context).getBoolean(PAUSED, false);
    }

    static void setPaused(Context context, boolean paused) {
        preferences(context).edit().putBoolean(PAUSED, paused).apply();
    }

    static boolean isForegroundOnly(Context context) {
        return preferences(context).getBoolean(FOREGROUND_ONLY, false);
    }

    static void setForegroundOnlyMode(Context context, boolean foregroundOnly) {
        preferences(context).edit().putBoolean(FOREGROUND_ONLY, foregroundOnly).apply();
    }

    static String getApiId(Context context) {
        // null until the host app stores credentials.
        return preferences(context).getString(API_ID, null);
    }

    static void setApiId(Context context, String apiId) {
        preferences(context).edit().putString(API_ID, apiId).apply();
    }

    static String getApiSecret(Context context) {
        return preferences(context).getString(API_SECRET, null);
    }

    static void setApiSecret(Context context, String apiSecret) {
        preferences(context).edit().putString(API_SECRET, apiSecret).apply();
    }

    static String getCustomId(Context context) {
        return preferences(context).getString(CUSTOM_ID, null);
    }

    static void setCustomId(Context context, String customId) {
        preferences(context).edit().putString(CUSTOM_ID, customId).apply();
    }

    static void setGeofenceTargets(Context context, List<GeofenceTarget> targets) {
        // Serialised as a JSON array; a null list is stored as the text null.
        preferences(context).edit().putString(GEOFENCE_TARGETS, new Gson().toJson(targets)).apply();
    }

    /**
     * @return true for the first enter into the geofence, false when the enter was already reported
     */
    static synchronized boolean markEnter(Context context, long id) {
        // synchronized on the class, so two transitions for the same id cannot both read false and
        // both report. Keys are the prefix plus the decimal id: id 42 gives geofence_entered_42.
        SharedPreferences preferences = preferences(context);
        if (preferences.getBoolean(ENTERED + id, false)) {
            return false;
        }
        // A new enter also clears a leftover dwell flag, so this visit's dwell can be reported
        // again.
        preferences.edit().putBoolean(ENTERED + id, true).remove(DWELLED + id).apply();
        return true;
    }

    /**
     * @return true for the first dwell after a reported enter, else false
     */
    static synchronized boolean markDwell(Context context, long id) {
        SharedPreferences preferences = preferences(context);
        // A dwell counts only inside a reported enter and once per visit: enter then dwell gives
        // true, a second dwell false, and a dwell with no prior enter false.
        if (!preferences.getBoolean(ENTERED + id, false) || preferences.getBoolean(DWELLED + id, false)) {
            return false;
        }
        preferences.edit().putBoolean(DWELLED + id, true).apply();
        return true;
    }

    /**
     * @return true for an exit after a reported enter (which it clears), else false
     */
    static synchronized boolean markExit(Context context, long id) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean(ENTERED + id, false)) {
            return false;
        }
        // Clearing both flags resets the geofence, so the next enter counts as a first enter.
        preferences.edit().remove(ENTERED + id).remove(DWELLED + id).apply();
        return true;
    }
}
