/*
 * Sets up a stub server as the library's API_URL in the app's metadata and records the library's
 * broadcasts. It then stands in for Android: it creates ProximityService on demand and feeds it
 * started-service Intents. It also destroys the service on stop, fires AlarmManager alarms and
 * simulates GPS fixes. Tests call startHost to reach a running service that has an inventory, then
 * mix their own actions with pumpUntil. pumpUntil idles the main looper and delivers commands
 * until a condition holds. The service field holds the one live instance: deliverCommands creates
 * and clears it, and tests may clear it themselves after destroying the service.
 */
package co.solvania.proximity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import co.solvania.proximity.server.ProximityServer;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android and the host app around the library in tests: the stub server as the host's API_URL,
 * the commands that the library sends to its services, the alarms and the broadcasts.
 */
class HostTestSupport {

    /**
     * The position given to startHost and sent to the server; tests add small offsets to it to
     * move the device.
     */
    static final double LATITUDE = 51.5007;
    static final double LONGITUDE = -0.1246;

    final Application app = RuntimeEnvironment.getApplication();
    final ProximityServer server;
    /**
     * Every broadcast of the four library actions, in arrival order; events and broadcastCount
     * read from it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Null until a start command arrives, and set back to null when a stop is delivered.
     */
    ProximityService service;
    /**
     * Goes up by one with every delivered command, the way Android numbers start ids.
     */
    private int startId = 0;
    /**
     * Simulated elapsed realtime of the last fix, raised by 61 s for each fix.
     */
    private long locationSeconds = 0;

    HostTestSupport() throws Exception {
        this(ProximityServer.readData(Paths.get("stubs/server/server-data.json")));
    }

    HostTestSupport(JsonObject data) throws Exception {
        // Runs before anything else so the service and the tracker don't see state left by an
        // earlier test.
        resetStatics();
        server = new ProximityServer(data);
        // A new metaData Bundle replaces any left on the package info; the URL that server.start()
        // returns is then stored under API_URL for the library to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = new Bundle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("co.solvania.proximity.API_URL", server.start());
        IntentFilter filter = new IntentFilter(ProximityService.PROXIMITY_EVENT_ACTION);
        filter.addAction(ProximityService.INVENTORY_UPDATED_ACTION);
        filter.addAction(ProximityService.PUSH_TO_VAULT_ACTION);
        filter.addAction(ProximityService.TRACK_TAP_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Static state that Robolectric keeps from one test to the next. */
    static void resetStatics() throws Exception {
        // The service's running flag, the tracker's count of started activities and both listeners
        // are set back to their starting values.
        ReflectionHelpers.setStaticField(ProximityService.class, "running", false);
        ReflectionHelpers.setField(ActivityLifecycleTracker.getInstance(), "startedActivities", 0);
        ForegroundManager.getInstance().setListener(null);
        ProximityServiceManager.setTamocoPayloadListener(null);
    }

    /** The host app: credentials, fine location, the start call; then location given and the service up. */
    HostTestSupport startHost() {
        ProximityServiceManager.setApiIdAndSecret(app, "demo-app", "demo-secret");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        giveLocation(LATITUDE, LONGITUDE);
        ProximityServiceManager.onApplicationCreate(app);
        // Returns only once the inventory request has reached the server and its INVENTORY_UPDATED
        // broadcast has been seen.
        pumpUntil(() -> server.requestCount("inventory/nearby") > 0 && broadcastCount(ProximityService.INVENTORY_UPDATED_ACTION) > 0);
        return this;
    }

    /** The device's location provider reports a position. */
    void giveLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Robolectric drops updates less than the request interval (60 s) apart.
        locationSeconds += 61;
        // Each fix gets an elapsed time 61 s after the one before: 61 s for the first fix, then
        // 122 s.
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(locationSeconds));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Hands every command the library sent to its services over, as Android would. */
    void deliverCommands() {
        Intent intent;
        // All starts are drained before any stop, so a start and a stop queued together leave no
        // service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(ProximityService.class.getName())) {
                // The service is created once and reused for later commands, like a running
                // Android service.
                if (service == null) {
                    service = Robolectric.buildService(ProximityService.class).create().get();
                }
                service.onStartCommand(intent, 0, ++startId);
            } else if (target.equals(ProximityTransitionsService.class.getName())) {
                // Each transition Intent gets a new ProximityTransitionsService, built with that
                // Intent and started with start id 1.
                Robolectric.buildService(ProximityTransitionsService.class, intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop is dropped when no service is live, for example when a test has already
            // destroyed it.
            if (service != null && intent.getComponent().getClassName().equals(ProximityService.class.getName())) {
                service.onDestroy();
                service = null;
            }
        }
    }

    /** Runs the main looper, the commands and the server's answers until the condition holds (10 s at most). */
    void pumpUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper's clock does not move while this
        // loop runs.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliverCommands();
            if (condition.getAsBoolean()) {
                // One more pass after the condition holds runs any work the last pass started,
                // such as a command sent from the same callback.
                shadowOf(Looper.getMainLooper()).idle();
                deliverCommands();
                return;
            }
            try {
                // The 10 ms sleep gives the server's replies real time to arrive between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in time");
    }

    /** Lets a short while pass for answers that should not come. */
    void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition depends only on the clock, so this pumps for 300 ms and cannot hit the 10
        // s failure.
        pumpUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Fires the scheduled alarm whose broadcast has this action, as the device's AlarmManager would. */
    void fireAlarm(String action) throws Exception {
        // Only the first alarm with this action is fired; send delivers its saved broadcast as
        // AlarmManager would.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                return;
            }
        }
        // A test fails here if the library never scheduled the alarm.
        throw new AssertionError("no alarm " + action);
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    boolean hasAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    int broadcastCount(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** The PROXIMITY_EVENT_ACTION broadcasts so far, as "TYPE id" strings. */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (ProximityService.PROXIMITY_EVENT_ACTION.equals(intent.getAction())) {
                // The type extra is read as Serializable, so toString gives names like BLE_ENTER;
                // a missing id reads as 0.
                events.add(intent.getSerializableExtra(ProximityService.PROXIMITY_EVENT_EXTRA_TYPE) + " "
                        + intent.getLongExtra(ProximityService.PROXIMITY_EVENT_EXTRA_ID, 0));
            }
        }
        return events;
    }

    /** The hits that the server recorded, as "event_type inventory_id" strings. */
    List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (JsonObject hit : server.hits()) {
            // event_type is stored as a number and mapped back by EventType.fromValue, so hits and
            // events produce equal strings for the same event.
            hits.add(EventType.fromValue(hit.get("event_type").getAsInt()) + " " + hit.get("inventory_id").getAsLong());
        }
        return hits;
    }

    void stop() {
        server.stop();
    }
}
