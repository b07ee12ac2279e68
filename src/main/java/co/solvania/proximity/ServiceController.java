/*
 * Static entry points for the service's lifecycle and its two periodic jobs. start goes through
 * ProximityUtils.sendAction, so the command carries a wake lock, while stop calls stopService
 * directly. Each job is a one-shot alarm identified only by its action string: alarmIntent
 * rebuilds an equal PendingIntent for the same action, so cancelAlarm can cancel an alarm set
 * earlier, and scheduling the same action again replaces the pending alarm instead of adding one.
 */
package co.solvania.proximity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts and stops {@link ProximityService} and schedules its periodic updates as alarms, which
 * {@link ProximityServiceManager} receives and forwards to the service.
 */
final class ServiceController {

    private static final String ACTION_UPDATE_INVENTORY = "co.solvania.proximity.ACTION_UPDATE_INVENTORY";
    private static final String ACTION_UPDATE_SETTINGS = "co.solvania.proximity.ACTION_UPDATE_SETTINGS";

    private ServiceController() {
    }

    static void start(Context context) {
        ProximityUtils.sendAction(context, "co.solvania.proximity.ACTION_START_SERVICE", null);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, ProximityService.class));
    }

    static void scheduleInventoryUpdate(Context context, long delayMillis) {
        scheduleAlarm(context, ACTION_UPDATE_INVENTORY, delayMillis);
    }

    static void cancelInventoryUpdate(Context context) {
        cancelAlarm(context, ACTION_UPDATE_INVENTORY);
    }

    static void scheduleSettingsUpdate(Context context, long delayMillis) {
        scheduleAlarm(context, ACTION_UPDATE_SETTINGS, delayMillis);
    }

    static void cancelSettingsUpdate(Context context) {
        cancelAlarm(context, ACTION_UPDATE_SETTINGS);
    }

    private static PendingIntent alarmIntent(Context context, String action) {
        // Intents that differ only in extras count as equal for PendingIntent, so the action alone
        // tells alarms apart; WiFiScanner appends a target id to its dwell action for that reason.
        Intent intent = new Intent(action).setClass(context, ProximityServiceManager.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets an alarm that broadcasts the action to {@link ProximityServiceManager} after the delay. */
    static void scheduleAlarm(Context context, String action, long delayMillis) {
        Logger.debug("ServiceController - " + action + " in " + delayMillis + " ms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, ignores clock changes and wakes the device.
        // set fires once, so a repeating update must be scheduled again after it runs; a delay of
        // 0 or less fires as soon as possible.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, alarmIntent(context, action));
    }

    static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, action));
    }
}
