/*
 * Checks the settings and inventory cycle against the stub server. It covers what the started
 * service sends, which geofences it registers, and when it schedules the next inventory and
 * settings alarms. Tests change the server's data before or during a run and read the alarm delays
 * from the AlarmManager shadow. The comparator test works on NearbyInventory items built with Gson
 * and uses no service.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import co.solvania.proximity.server.ProximityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private static final String UPDATE_INVENTORY = "co.solvania.proximity.ACTION_UPDATE_INVENTORY";
    private static final String UPDATE_SETTINGS = "co.solvania.proximity.ACTION_UPDATE_SETTINGS";

    private HostTestSupport host;

    @After
    public void tearDown() {
        // host is still null in tests that never create it, such as the comparator test.
        if (host != null) {
            host.stop();
        }
    }

    private static JsonObject data() throws Exception {
        return ProximityServer.readData(Paths.get("stubs/server/server-data.json"));
    }

    private List<String> registeredGeofenceIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : LocationServices.GeofencingApi.getRegisteredGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    private long alarmDelay(String action) {
        long delay = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms()) {
            if (action.equals(org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // The delay is the trigger time minus the current elapsed realtime; the last
                // matching alarm wins, and -1 means none was found.
                delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
            }
        }
        return delay;
    }

    @Test
    public void startedServiceGetsSettingsAndInventoryFromServer() throws Exception {
        host = new HostTestSupport().startHost();
        host.pumpUntil(() -> registeredGeofenceIds().size() == 2);

        // 120000 ms is the retry interval that later tests expect after a failure.
        assertEquals(120000, ProximitySettings.getInstance(host.app).getRetryIntervalMillis());
        JsonObject sent = host.server.lastBody("inventory/nearby");
        assertEquals(HostTestSupport.LATITUDE, sent.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
        // The server left the far items out; the geofence targets were registered.
        assertEquals(Arrays.asList("301", "302"), registeredGeofenceIds());
        assertEquals(1, host.broadcastCount(ProximityService.INVENTORY_UPDATED_ACTION));
        // After a success the inventory alarm is due in 600000 ms (10 min) and the settings alarm
        // in 3600000 ms (1 h).
        assertEquals(600000, alarmDelay(UPDATE_INVENTORY));
        assertEquals(3600000, alarmDelay(UPDATE_SETTINGS));

        // The inventory alarm reaches the service through ProximityServiceManager.
        host.fireAlarm(UPDATE_INVENTORY);
        host.pumpUntil(() -> host.server.requestCount("inventory/nearby") == 2);
    }

    @Test
    public void moveBeyondThresholdAsksAgain() throws Exception {
        JsonObject data = data();
        // With min_nearby_interval 0, only the distance moved decides whether a new fix brings a
        // new request.
        data.getAsJsonObject("settings").addProperty("min_nearby_interval", 0);
        host = new HostTestSupport(data).startHost();

        host.giveLocation(HostTestSupport.LATITUDE + 0.001, HostTestSupport.LONGITUDE); // ~111 m
        host.settle();
        // About 111 m is under the movement threshold, so there is still only one request.
        assertEquals(1, host.server.requestCount("inventory/nearby"));

        host.giveLocation(HostTestSupport.LATITUDE + 0.004, HostTestSupport.LONGITUDE); // ~445 m
        // About 445 m is over the threshold, so a second request goes out.
        host.pumpUntil(() -> host.server.requestCount("inventory/nearby") == 2);
    }

    @Test
    public void clearedCredentialsBringRetry() throws Exception {
        host = new HostTestSupport().startHost();

        // Clearing credentials sends no new request (the count stays 1), but the settings alarm is
        // reset to the 120000 ms retry.
        ProximityServiceManager.clearApiIdAndSecret(host.app);
        host.settle();

        assertEquals(1, host.server.requestCount("app/settings"));
        assertEquals(120000, alarmDelay(UPDATE_SETTINGS));
    }

    @Test
    public void failedInventoryRetriesAtShorterServerInterval() throws Exception {
        JsonObject data = data();
        // A top-level interval of 30 in the server's answer sets the next inventory alarm to 30000
        // ms.
        data.addProperty("interval", 30);
        host = new HostTestSupport(data).startHost();
        assertEquals(30000, alarmDelay(UPDATE_INVENTORY));

        // A wrong secret makes the request fail; the alarm still uses 30000 ms, which is shorter
        // than the 120000 ms retry.
        SettingsStore.setApiSecret(host.app, "wrong");
        host.fireAlarm(UPDATE_INVENTORY);
        host.settle();
        assertEquals(30000, alarmDelay(UPDATE_INVENTORY));

        // Without a server interval, success uses the nearby interval and failure the retry interval.
        data.remove("interval");
        SettingsStore.setApiSecret(host.app, "demo-secret");
        host.fireAlarm(UPDATE_INVENTORY);
        // 900000 ms is the nearby interval that applies after a success.
        host.pumpUntil(() -> alarmDelay(UPDATE_INVENTORY) == 900000);
        SettingsStore.setApiSecret(host.app, "wrong");
        host.fireAlarm(UPDATE_INVENTORY);
        host.pumpUntil(() -> alarmDelay(UPDATE_INVENTORY) == 120000);
    }

    @Test
    public void atMostHundredGeofencesNearestKept() throws Exception {
        JsonObject data = data();
        JsonArray inventory = data.getAsJsonArray("inventory");
        for (int i = 0; i < 105; i++) {
            JsonObject fence = new JsonObject();
            fence.addProperty("id", 1000 + i);
            fence.addProperty("name", "Fence " + i);
            fence.addProperty("type", "GEOFENCE");
            fence.addProperty("radius", 50);
            // Fence i lies 0.00001 * (104 - i) degrees north, so 1104 sits on the device's
            // position and 1000 is the farthest, about 116 m away.
            fence.addProperty("latitude", HostTestSupport.LATITUDE + 0.00001 * (104 - i));
            fence.addProperty("longitude", HostTestSupport.LONGITUDE);
            inventory.add(fence);
        }
        host = new HostTestSupport(data).startHost();
        // With the two stub geofences there are 107 candidates, and 100 of them remain.
        host.pumpUntil(() -> registeredGeofenceIds().size() == 100);

        List<String> ids = registeredGeofenceIds();
        // 1104, the nearest, is kept; 1000 and 1004, among the farthest, and 301 are dropped.
        assertTrue(ids.contains("1104"));
        assertTrue(!ids.contains("1000") && !ids.contains("1004") && !ids.contains("301"));
    }

    @Test
    public void comparatorPutsNearestFirstAndUnknownDistanceLast() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        List<NearbyInventory> list = new ArrayList<>();
        // Item 1 has no distance field.
        for (String item : new String[] {"{id:1}", "{id:2,distance:40.5}", "{id:3,distance:3}"}) {
            list.add(gson.fromJson(item, NearbyInventory.class));
        }
        // Sorts by ascending distance, with a missing distance after all known ones: 3 m, then
        // 40.5 m, then unknown.
        list.sort(new InventoryComparator());
        assertEquals(3, list.get(0).getId());
        assertEquals(2, list.get(1).getId());
        assertEquals(1, list.get(2).getId());
    }
}
