/*
 * Checks how the library registers geofences from the inventory and how it reports geofence
 * transitions. The Play Services geofencing shadow is used to read what is registered and to fire
 * the PendingIntent the library gave it. Each test starts the host and waits for the expected
 * request ids. It then drives inventory updates or transitions and compares the broadcasts with
 * the stub server's hits. tearDown stops the server that every test starts.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;

import co.solvania.proximity.server.ProximityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private static final String UPDATE_INVENTORY = "co.solvania.proximity.ACTION_UPDATE_INVENTORY";

    private HostTestSupport host;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the request ids in registration order, so tests can compare them with ordered lists.
     */
    private static List<String> registered() {
        return LocationServices.GeofencingApi.getRegisteredGeofences().stream()
                .map(Geofence::getRequestId).collect(Collectors.toList());
    }

    /** The device fires the registered PendingIntent (error 0: none). */
    private void transition(int transition, int error, String... ids) throws Exception {
        // The extras fill in what GeofencingEvent reads; send runs the library's own PendingIntent
        // as the platform would, with request code 0.
        LocationServices.GeofencingApi.getRegisteredPendingIntent().send(host.app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids));
    }

    @Test
    public void inventoryReplacesGeofencesAndEnterExitAreReported() throws Exception {
        // The data object is kept so the test can change what the server returns to later
        // requests.
        JsonObject data = ProximityServer.readData(Paths.get("stubs/server/server-data.json"));
        host = new HostTestSupport(data).startHost();
        host.pumpUntil(() -> registered().equals(Arrays.asList("301", "302")));

        // A second inventory without 302: remove-all by getPendingIntent, then add.
        data.getAsJsonArray("inventory").remove(5);
        // Firing the update alarm makes the library ask the server again and re-register geofences
        // from the new answer.
        host.fireAlarm(UPDATE_INVENTORY);
        // Only 301 is left, so a geofence missing from a new inventory is unregistered.
        host.pumpUntil(() -> registered().equals(Arrays.asList("301")));
        // The wake lock taken for the update must be released once the update ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With error 0 and a known id, each transition gives exactly one broadcast and one hit.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 0, "301");
        host.pumpUntil(() -> host.hits().size() == 1);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, 0, "301");
        host.pumpUntil(() -> host.hits().size() == 2);
        List<String> expected = Arrays.asList("GEOFENCE_ENTER 301", "GEOFENCE_EXIT 301");
        assertEquals(expected, host.events());
        assertEquals(expected, host.hits());
    }

    @Test
    public void repeatedUnmatchedFailedAndBadTransitionsGiveNothing() throws Exception {
        host = new HostTestSupport().startHost();
        host.pumpUntil(() -> registered().size() == 2);

        // Only the first of these six transitions counts. The repeated ENTER, the DWELL, the EXIT
        // of 302 with no ENTER before it, the non-zero error code and the id outside the inventory
        // must all be ignored.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 0, "301");
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 0, "301");
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, 0, "302");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, 0, "302");
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1000, "302");
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 0, "Bridge");
        // Waiting for one hit and then settling shows that no second hit arrives late.
        host.pumpUntil(() -> host.hits().size() == 1);
        host.settle();
        assertEquals(Arrays.asList("GEOFENCE_ENTER 301"), host.events());
        assertEquals(Arrays.asList("GEOFENCE_ENTER 301"), host.hits());
    }

    @Test
    public void missingFineLocationFailsAddAndReleasesWakeLock() throws Exception {
        host = new HostTestSupport().startHost();
        host.pumpUntil(() -> registered().size() == 2);

        // The inventory request leaves with the location; then fine location is revoked.
        host.fireAlarm(UPDATE_INVENTORY);
        // idle lets the alarm's broadcast run and the request go out, and deliverCommands hands
        // the resulting command to the service before the permission is taken away.
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverCommands();
        // Fine location is denied only after the request has left, so the answer arrives at a
        // point where adding geofences cannot succeed.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The second INVENTORY_UPDATED broadcast marks that this answer was handled.
        host.pumpUntil(() -> host.broadcastCount(ProximityService.INVENTORY_UPDATED_ACTION) == 2);

        // The old geofences are gone, and the failed add still releases the wake lock.
        assertTrue(registered().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
