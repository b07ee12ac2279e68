/*
 * Runs a whole host app in one test and prints what happens instead of asserting. It starts the
 * server replacement, points the library at it through manifest meta-data, and starts the library.
 * It then plays a WiFi scan, an iBeacon advertisement, a geofence entry and a minute of time, and
 * taps the first notification. pump() does the work Android would: it idles the main looper and
 * hands each started service intent to ProximityService or ProximityTransitionsService. That is
 * why every device step is followed by a pump, and the server's hits and clicks are printed at the
 * end.
 */
package co.solvania.proximity.example;

import static co.solvania.proximity.ProximityService.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.*;
import android.webkit.WebView;

import co.solvania.proximity.*;
import co.solvania.proximity.server.ProximityServer;

import com.google.android.gms.location.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** A host app around the library and the server replacement; Robolectric plays the device. */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by pump() on the first command and reused, so every command reaches the same
     * ProximityService instance, as on a device.
     */
    private ProximityService service;

    @Test
    public void runsTheHostApp() throws Exception {
        // Both streams are kept before System.err is muted. The receiver and listener print
        // through out, and err is restored at the end.
        PrintStream err = System.err, out = System.out;
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's broadcast dump
        ProximityServer server = new ProximityServer(Paths.get("stubs/server/server-data.json"));
        String url = server.start();
        // The host's manifest meta-data and its receiver of the library's events.
        (app.getApplicationInfo().metaData = new Bundle()).putString("co.solvania.proximity.API_URL", url);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // getLongExtra falls back to 0, so an event without an id prints as 0.
                out.println("event: " + i.getSerializableExtra(PROXIMITY_EVENT_EXTRA_TYPE) + " "
                        + i.getLongExtra(PROXIMITY_EVENT_EXTRA_ID, 0));
            }
        }, new IntentFilter(PROXIMITY_EVENT_ACTION));
        ShadowAlarmManager.setAutoSchedule(true); // alarms go off when due
        Location here = new Location("gps");
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        // Gives the location manager a known fix, so the library has a location once it connects.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(here);

        // The host app starts the library.
        ProximityServiceManager.setApiIdAndSecret(app, "demo-app", "demo-secret");
        ProximityServiceManager.setTamocoPayloadListener(p -> out.println("payload: " + p));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProximityServiceManager.onApplicationCreate(app);
        // Waits up to 10 s for the first nearby-inventory request. The following pump has a
        // condition that is never true, so it always runs its full 500 ms, giving the answers time
        // to be handled.
        pump(10000, () -> server.requestCount("inventory/nearby") > 0);
        pump(500, () -> false);
        // What the service received, as the library logs it.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Proximity")) {
            // Prints only what follows the last " - " of each success line, so a body that itself
            // contains " - " is cut at its last one.
            if (log.msg.contains("request success - ")) {
                out.println("received: " + log.msg.substring(log.msg.lastIndexOf(" - ") + 3));
            }
        }
        // Reads the registry that the GeofencingApi stub keeps.
        var fences = LocationServices.GeofencingApi.getRegisteredGeofences().stream()
                .map(Geofence::getRequestId).toList();
        out.println("geofences registered: " + fences);

        // The device: a WiFi scan, an iBeacon advertisement, entering geofence 301, a minute passing.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(
                List.of(ShadowScanResult.newInstance("Lobby-Guest", "a4:2b:b0:11:22:33", "", -50, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        pump(500, () -> false);
        // iBeacon: 4c00 0215, uuid, major 100, minor 7, tx
        byte[] ad = HexFormat.of().parseHex("1aff4c000215f7826da64fa24e988024bc5b71e0893e00640007c5");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Calls the first registered scan callback directly, so the library must already have
        // started a BLE scan, or next() throws NoSuchElementException. ScanRecord.parseFromBytes
        // is hidden from apps, so it is reached by reflection.
        shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1,
                new ScanResult(bt.getRemoteDevice("00:11:22:33:44:55"), ReflectionHelpers.callStaticMethod(
                        ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, ad)),
                        -60, SystemClock.elapsedRealtimeNanos()));
        pump(500, () -> false);
        // The geofence entry is played only when the server data made the library register
        // geofence 301.
        if (fences.contains("301")) {
            // Sends the PendingIntent the library registered, filled with the transition and
            // request-id extras a geofencing event carries.
            LocationServices.GeofencingApi.getRegisteredPendingIntent().send(app, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"301"}));
            pump(500, () -> false);
        }
        // Moving the looper clock on a minute lets delayed work and auto-scheduled alarms come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        pump(500, () -> false);

        // The user taps the first notification.
        var posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted) {
            out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (!posted.isEmpty()) {
            // In Robolectric, sending the contentIntent only records the start;
            // getNextStartedActivity returns that intent so the activity can be built from it.
            posted.get(0).contentIntent.send();
            Activity page = Robolectric.buildActivity(ProximityActivity.class, shadowOf(app).getNextStartedActivity())
                    .setup().get();
            String html = shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadData().data;
            // The page data is Base64, as ServerAnswerTest checks; the flag 0 is Base64.DEFAULT.
            out.println("page: " + new String(android.util.Base64.decode(html, 0), "UTF-8"));
            pump(10000, () -> !server.clicks().isEmpty());
        }
        // EventType.fromValue turns each hit's numeric event_type back into a name.
        out.println("hits: " + server.hits().stream().map(h -> EventType.fromValue(h.get("event_type").getAsInt())
                + " " + h.get("inventory_id")).toList() + ", clicks on hits " + server.clicks());
        server.stop();
        // Only err was replaced, so only err is restored.
        System.setErr(err);
    }

    /** As Android: runs the main looper and delivers the library's commands, until done or time is up. */
    private void pump(long millis, BooleanSupplier done) throws InterruptedException {
        // Each turn sleeps 10 ms before idling, giving other threads, such as the server's, time
        // to answer.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Polls getNextStartedService until null. This drains every intent started so far,
            // including ones started while earlier ones were handled.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // Any intent not aimed at ProximityService gets a new ProximityTransitionsService,
                // created and started for that one intent.
                if (!i.getComponent().getClassName().equals(ProximityService.class.getName())) {
                    Robolectric.buildService(ProximityTransitionsService.class, i).create().startCommand(0, 1);
                } else {
                    // ProximityService is created on its first command only, so its onCreate runs
                    // once.
                    if (service == null) {
                        service = Robolectric.buildService(ProximityService.class).create().get();
                    }
                    service.onStartCommand(i, 0, 1);
                }
            }
        }
    }
}
