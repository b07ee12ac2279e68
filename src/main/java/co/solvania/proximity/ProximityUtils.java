/*
 * Static helpers that the library's components call with any Context. Commands to ProximityService
 * travel as intents, each carrying the id of a freshly acquired wake lock. A server TrackResponse
 * goes two ways: its payload to the host's listener, and its notification creative by broadcast to
 * ProximityServiceManager, which ends in showNotification. Nothing is cached here, so every call
 * reads the current settings, listener and system services.
 */
package co.solvania.proximity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the service, the manager and the scanners.
 */
final class ProximityUtils {

    /**
     * Channel id for notifications on Android 8.0 and later; creating a channel whose id already
     * exists updates it instead of adding a second channel.
     */
    private static final String NOTIFICATION_CHANNEL = "co.solvania.proximity.notifications";

    private ProximityUtils() {
    }

    /**
     * Sends an action to {@link ProximityService} with a wake lock that the service releases.
     */
    static void sendAction(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, ProximityService.class).setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The lock is taken before startService so the device stays awake until the service reads
        // this id and releases it; if that never happens, the lock still ends after
        // WakeLockManager's 60 s timeout.
        intent.putExtra("co.solvania.proximity.WAKE_LOCK.id", WakeLockManager.getInstance().acquire(context));
        context.startService(intent);
    }

    static void pauseService(Context context) {
        sendAction(context, "co.solvania.proximity.ACTION_PAUSE_SERVICE", null);
    }

    static void resumeService(Context context) {
        sendAction(context, "co.solvania.proximity.ACTION_RESUME_SERVICE", null);
    }

    /** Tells the service that the foreground-only mode changed. */
    static void refreshService(Context context) {
        sendAction(context, "co.solvania.proximity.FOREGROUND_MODE_CHANGED", null);
    }

    /** Broadcasts to the host app's own package only. */
    static void broadcast(Context context, Intent intent) {
        // Setting the package limits delivery to receivers inside the host app, so other apps do
        // not get the broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static boolean hasPermission(Context context, String permission) {
        // Uses this process's own pid and uid, so the answer is about the host app itself, not
        // about a caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isBleAvailable() {
        // BLE scanning needs API 18 (JELLY_BEAN_MR2) and an adapter; getDefaultAdapter returns
        // null on devices without Bluetooth.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * From Android 8.0 a plain background service may not run, so background mode is off there and
     * the service runs only while the app is in the foreground.
     */
    static boolean isDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Logs the message, and shows it as a toast when the settings turn debug messages on. */
    static void showDebugMessage(final Context context, final String message) {
        Logger.debug("Debug message - " + message);
        if (Logger.isDebugMessages()) {
            // A toast must be shown from the main thread, so it is posted to the main looper;
            // callers may then run on scanner or background threads.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Hands a payload to the host's listener, and a notification creative (unless in listen-only
     * mode) to {@link ProximityServiceManager}, which shows it.
     */
    static void handleTrackResponse(Context context, TrackResponse response) {
        TamocoPayloadListener listener = ProximityServiceManager.getPayloadListener();
        // A response may carry a payload, a notification creative, both or neither, so the two
        // branches are checked independently.
        if (response.getPayload() != null && listener != null) {
            listener.onPayloadReceived(response.getPayload());
        }
        if (TrackResponse.CREATIVE_TYPE_NOTIFICATION.equals(response.getCreativeType())
                && !ProximitySettings.getInstance(context).isListenOnlyMode()) {
            // The response id in the action gives each response's broadcast its own action, and
            // the explicit class delivers it only to ProximityServiceManager, with the response as
            // a Parcelable extra.
            Intent intent = new Intent("co.solvania.proximity.ACTION_SHOW_NOTIFICATION_" + response.getId())
                    .setClass(context, ProximityServiceManager.class)
                    .putExtra("co.solvania.proximity.SHOW_NOTIFICATION.track_response", response);
            context.sendBroadcast(intent);
        }
    }

    /** Posts the creative as a notification that opens {@link ProximityActivity}. */
    static void showNotification(Context context, TrackResponse response) {
        if (response == null) {
            return;
        }
        // A non-empty snippet wins; otherwise the redirect intent is built with whatever
        // getRedirect returns, which may be null.
        Intent content = !TextUtils.isEmpty(response.getSnippet())
                ? ProximityActivity.createSnippetIntent(context, response.getSnippet(), response.getTracked())
                : ProximityActivity.createRedirectIntent(context, response.getRedirect(), response.getTracked());
        // The id, truncated to int, is the request code, so different responses keep separate
        // PendingIntents while FLAG_UPDATE_CURRENT refreshes the extras of one with the same code.
        // Example: id 4294967297 truncates to 1 and shares request code and notification id with
        // id 1.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) response.getId(), content,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8.0 a notification must name a channel, so the channel is created (or
        // updated) before the builder uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    "Nearby offers", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The host app's icon, or a system icon when the app declares none (0).
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(response.getTitle())
                .setContentText(response.getText())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Same int id as the request code, so a later response with that id replaces the posted
        // notification.
        manager.notify((int) response.getId(), builder.build());
    }

    /** The PendingIntent that geofence transitions are delivered to; Play services fills in its extras. */
    static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ProximityTransitionsService.class);
        // FLAG_MUTABLE is needed because the transition data is added to this intent's extras on
        // delivery; request code 0 and a fixed target class mean every call returns the same
        // PendingIntent.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    static List<Geofence> createGeofenceRequest(Context context, List<GeofenceTarget> targets) {
        // One Geofence per target, in list order; an empty target list gives an empty result.
        List<Geofence> geofences = new ArrayList<>(targets.size());
        for (GeofenceTarget target : targets) {
            geofences.add(target.toGeofence(context));
        }
        return geofences;
    }

    /** Each request gets its own requester: one operation runs at a time on a requester. */
    static void addGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
        new GeofenceRequester(context).addGeofences(geofences, callback);
    }

    static void removeAllGeofences(Context context, GeofenceRequestCallback callback) {
        new GeofenceRequester(context).removeAllGeofences(callback);
    }
}
