package co.solvania.proximity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Service manager (use it to start/stop service or for passing data to it)
 */
public class ProximityServiceManager extends BroadcastReceiver {

    private static TamocoPayloadListener payloadListener = null;
    public static final int PERMISSIONS_REQUEST_CODE = 23;

    /**
     * Extracts the id that follows the action name (and one separator character) in an action string.
     * @return parsed id, or 0 if it cannot be parsed
     */
    private long parseIdFromAction(String action, String actionName) {
        try {
            // Skips the action name plus exactly one character of any kind, then parses the rest
            // as a long. For example, the action name followed by "_17" gives 17. A string with
            // nothing after the separator, or with a non-numeric tail, returns 0 instead of
            // throwing.
            return Long.parseLong(action.substring(actionName.length() + 1));
        } catch (Exception e) {
            return 0;
        }
    }

    static TamocoPayloadListener getPayloadListener() {
        return payloadListener;
    }

    private static void logMessage(Context context, String message) {
        // Logger is initialised with the context before every message, so each static entry point
        // and the receiver can log without any earlier setup call.
        Logger.init(context);
        Logger.debug(message);
    }

    private void startServiceOnAction(Context context, String action) {
        if (!ProximityUtils.isDisabled() && !SettingsStore.isForegroundOnly(context)) {
            logMessage(context, "ProximityServiceManager - received action to start service: " + action);
            ServiceController.start(context);
        } else {
            logMessage(context, "ProximityServiceManager - background scanning turned off");
        }
    }

    /**
     * Change mode of scanning between foreground-only and background-allowed.
     * @param application current application
     * @param value {@code true} to switch to foreground-only mode
     */
    public static void changeForegroundOnlyMode(Application application, boolean value) {
        // When disabled, this returns before anything changes, including the stored
        // foreground-only setting.
        if (ProximityUtils.isDisabled())
            return;
        // The lifecycle tracker is registered only in foreground-only mode. Registering and
        // unregistering the same singleton keeps at most one registration per application.
        if (value)
            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        else
            application.unregisterActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        // The setting is stored before the refresh so the service reads the new mode.
        SettingsStore.setForegroundOnlyMode(application, value);
        ProximityUtils.refreshService(application);
    }

    /** Call this method to clear API credentials */
    public static void clearApiIdAndSecret(Context context) {
        // Null clears the stored credentials. The update action then lets the running service pick
        // up the change.
        SettingsStore.setApiId(context, null);
        SettingsStore.setApiSecret(context, null);
        // send action to notify service that settings change
        ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_UPDATE_SETTINGS", null);
    }

    /** Call this method to clear custom ID */
    public static void clearCustomId(Context context) {
        // Unlike the credential setters, no update action is sent to the service here.
        SettingsStore.setCustomId(context, null);
    }

    /** Turns listen-only mode on */
    public static void enterListenOnlyMode(Context context) {
        ProximitySettings.getInstance(context).setListenOnlyMode(true);
    }

    /** Turns listen-only mode off */
    public static void exitListenOnlyMode(Context context) {
        ProximitySettings.getInstance(context).setListenOnlyMode(false);
    }

    /** Call this method to obtain API ID */
    public static String getApiId(Context context) {
        return ProximitySettings.getInstance(context).getApiId();
    }

    /** Call this method to obtain API secret */
    public static String getApiSecret(Context context) {
        return ProximitySettings.getInstance(context).getApiSecret();
    }

    /** Call this method to obtain custom ID set */
    public static String getCustomId(Context context) {
        return SettingsStore.getCustomId(context);
    }

    /**
     * Call this method to activate TAMOco functionality.
     * @param application current application
     */
    public static void onApplicationCreate(Application application) {
        // Without an explicit flag, the service starts unpaused.
        onApplicationCreate(application, true);
    }

    /**
     * Call this method to activate TAMOco functionality.
     * @param application current application
     * @param autoStart {@code false} to start in paused state
     */
    public static void onApplicationCreate(Application application, boolean autoStart) {
        logMessage(application, "ProximityServiceManager - received action to start service: onApplicationCreate()");
        // The paused flag is stored first, in every branch, including when disabled.
        SettingsStore.setPaused(application, !autoStart);
        if (ProximityUtils.isDisabled()) {
            // While disabled, foreground-only mode is forced on and lifecycle tracking is always
            // registered.
            SettingsStore.setForegroundOnlyMode(application, true);
            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        } else if (!SettingsStore.isForegroundOnly(application)) {
            application.unregisterActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        } else {
            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        }
        if (ActivityLifecycleTracker.getInstance().isForeground() && (ProximityUtils.isDisabled() || SettingsStore.isForegroundOnly(application)))
            return;
        ServiceController.start(application);
    }

    /**
     * Call this method to continue activation of TAMOco functionality after an attempt to grant permissions.
     * If fine location permission is granted it sends an action to TAMOco service.
     * @param activity current activity
     * @param requestCode request code
     * @param permissions requested permissions
     * @param grantResults grant results
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes are ignored, so a host activity can forward every
        // permission result here.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        // The bounds check covers a grantResults array shorter than permissions,
                        // which Android returns empty when the request is interrupted.
                        if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            logMessage(activity.getApplicationContext(), "ProximityServiceManager - received action to notify service: onRequestPermissionsResult()");
                            ProximityUtils.sendAction(activity, "co.solvania.proximity.ACTION_PERMISSIONS_GRANTED", null);
                            // Exits only the loop, so at most one permissions-granted action is
                            // sent per result.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Call this method to temporarily block all activity of TAMOco service. It can be resumed any later.
     * @param application current application
     */
    public static void pauseTamoco(Application application) {
        logMessage(application, "ProximityServiceManager - received action to pause service: pauseTamoco()");
        // The paused flag is persisted before the service is paused, so later starts also see it.
        SettingsStore.setPaused(application, true);
        ProximityUtils.pauseService(application);
    }

    /**
     * Sends a key to the service's vault.
     * @param context current context
     * @param key 40-character hex string
     * @throws PushToVaultArgumentException if the key is not a valid 40-character hex string
     */
    public static void pushToVault(Context context, String key) throws PushToVaultArgumentException {
        // Runs first: an empty key fails here because "+" needs at least one digit, and a null key
        // throws from the matcher.
        if (!Pattern.compile("^\\p{XDigit}+$").matcher(key).matches()) {
            Logger.error("ProximityServiceManager - Received key is not a HEX String.");
            throw new PushToVaultArgumentException("Received key is not a HEX String");
        }
        // Two hex digits make one byte, so 40 digits give the 20 bytes checked below.
        if (key.length() != 40) {
            Logger.error("ProximityServiceManager - Received key should be exactly 40-character long.");
            throw new PushToVaultArgumentException("Received key should be exactly 40-character long");
        }
        if (HexUtils.toByteArray(key).length != 20) {
            Logger.error("ProximityServiceManager - The byte array should contain exactly 20 elements.");
            throw new PushToVaultArgumentException("The byte array should contain exactly 20 elements");
        }
        Bundle extras = new Bundle();
        // The key travels as the hex string, not as the converted bytes.
        extras.putString("co.solvania.proximity.ACTION_PUSH_TO_VAULT_EXTRA_KEY", key);
        ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_PUSH_TO_VAULT", extras);
    }

    /**
     * Call this method to set API credentials.
     * @param context current context
     * @param apiId api ID
     * @param apiSecret api secret
     */
    public static void setApiIdAndSecret(Context context, String apiId, String apiSecret) {
        // Both values are stored before the update action is sent, so the service sees them
        // together.
        SettingsStore.setApiId(context, apiId);
        SettingsStore.setApiSecret(context, apiSecret);
        // send action to notify service that settings change
        ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_UPDATE_SETTINGS", null);
    }

    /** Call this method to set custom ID */
    public static void setCustomId(Context context, String customId) {
        SettingsStore.setCustomId(context, customId);
    }

    /**
     * Call this method to set payload listener.
     * @param listener payload listener
     */
    public static void setTamocoPayloadListener(TamocoPayloadListener listener) {
        // A single static listener per process: a new call replaces the previous one, and null
        // removes it.
        ProximityServiceManager.payloadListener = listener;
    }

    /**
     * Call this method to manually track tap.
     * @param context current context
     */
    public static void trackTap(Context context, String code, String variant, String tagId, String tac) {
        // Null arguments are stored in the bundle as null extras.
        Bundle extras = new Bundle();
        extras.putString("co.solvania.proximity.ACTION_TRACK_TAP_EXTRA_CODE", code);
        extras.putString("co.solvania.proximity.ACTION_TRACK_TAP_EXTRA_VARIANT", variant);
        extras.putString("co.solvania.proximity.ACTION_TRACK_TAP_EXTRA_TAG_ID", tagId);
        extras.putString("co.solvania.proximity.ACTION_TRACK_TAP_EXTRA_TAC", tac);
        ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_TRACK_TAP", extras);
    }

    /**
     * Requests fine location permission if it is not granted yet.
     * @param activity current activity
     * @return an array of permissions that were requested
     */
    public static String[] requestPermissions(Activity activity) {
        // With no extras, only fine location is considered.
        return requestPermissions(activity, new String[0]);
    }

    /**
     * Requests fine location permission and the given extra permissions that are not granted yet.
     * @param activity current activity
     * @param extraPermissions optional permissions to request
     * @return an array of permissions that were requested
     */
    public static String[] requestPermissions(Activity activity, String[] extraPermissions) {
        // A set drops duplicates, including an extra equal to fine location. The order of the
        // returned array is therefore not the order given.
        Set<String> permissions = new HashSet<>();
        // request extra permissions (if any)
        for (String permission : extraPermissions) {
            if (ProximityUtils.hasPermission(activity, permission)) {
                continue;
            }
            permissions.add(permission);
        }
        if (!ProximityUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // An empty result means nothing was requested, and no permission callback follows.
        if (permissions.size() > 0) { // any permissions we still need?
            String[] requested = permissions.toArray(new String[permissions.size()]);
            // The result arrives at the activity with PERMISSIONS_REQUEST_CODE and must be
            // forwarded to onRequestPermissionsResult here to notify the service.
            android.support.v4.app.ActivityCompat.requestPermissions(activity, requested, PERMISSIONS_REQUEST_CODE);
            return requested;
        }
        return new String[0];
    }

    /**
     * Call this method to resume activity of TAMOco service.
     * @param application current application
     */
    public static void resumeTamoco(Application application) {
        logMessage(application, "ProximityServiceManager - received action to resume service: resumeTamoco()");
        SettingsStore.setPaused(application, false);
        ProximityUtils.resumeService(application);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logMessage(context, "ProximityServiceManager - onReceive: " + intent);
        // A null intent or action is logged and otherwise ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "co.solvania.proximity.ACTION_UPDATE_LOCATION":
                case "co.solvania.proximity.ACTION_UPDATE_SETTINGS":
                case "co.solvania.proximity.ACTION_UPDATE_INVENTORY":
                    logMessage(context, "ProximityServiceManager - received action to notify service: " + action);
                    // These actions are passed on to the service unchanged, with no extras.
                    ProximityUtils.sendAction(context, action, null);
                    break;
                case Intent.ACTION_BOOT_COMPLETED: // fall-through
                case Intent.ACTION_USER_PRESENT:
                    startServiceOnAction(context, action);
                    break;
            }
            /*
             * Following actions differ from the above ones - they have some extra information within action string.
             * Therefore one must check if action starts with given text.
             * Action string is the action name followed by a separator character and the id.
             */
            if (action.startsWith("co.solvania.proximity.ACTION_WIFI_DWELL_EVENT")) {
                logMessage(context, "ProximityServiceManager - received action to notify service: " + action);
                Bundle extras = new Bundle();
                extras.putLong("co.solvania.proximity.ACTION_WIFI_DWELL_EVENT.id", parseIdFromAction(action, "co.solvania.proximity.ACTION_WIFI_DWELL_EVENT"));
                ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_WIFI_DWELL_EVENT", extras);

            }
            if (action.startsWith("co.solvania.proximity.ACTION_BEACON_DWELL_EVENT")) {
                logMessage(context, "ProximityServiceManager - received action to notify service: " + action);
                Bundle extras = new Bundle();
                extras.putLong("co.solvania.proximity.ACTION_BEACON_DWELL_EVENT.id", parseIdFromAction(action, "co.solvania.proximity.ACTION_BEACON_DWELL_EVENT"));
                ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_BEACON_DWELL_EVENT", extras);
            }
            if (action.startsWith("co.solvania.proximity.ACTION_SHOW_NOTIFICATION")) {
                logMessage(context, "ProximityServiceManager - received action to show Creative notification: " + action);
                // A missing extra is passed on as null.
                ProximityUtils.showNotification(context, intent.getParcelableExtra("co.solvania.proximity.SHOW_NOTIFICATION.track_response"));
            }
        }
    }

}
