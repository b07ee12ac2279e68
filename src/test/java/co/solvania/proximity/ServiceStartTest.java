/*
 * Checks that ProximityService, given a null intent (the form Android uses when it restarts a
 * service), marks itself running and connects location. Once connected, the location handler
 * starts the service again and asks the server for app settings.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void nullIntentStartsServiceAndConnectsLocation() throws Exception {
        // Clears static state first, so isRunning reads false before the start command even when
        // earlier tests ran in the same process.
        HostTestSupport.resetStatics();
        HostTestSupport host = new HostTestSupport();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsStore.setApiId(host.app, "demo-app");
        SettingsStore.setApiSecret(host.app, "demo-secret");
        ProximityService service = Robolectric.buildService(ProximityService.class).create().get();
        assertFalse(ProximityService.isRunning());

        service.onStartCommand(null, 0, 1);
        // Idling the main looper runs the onConnected callback that the GoogleApiClient stub posts
        // there, which is what sets off the location handler.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ProximityService.isRunning());
        // Connected: the location handler started the service again and asked for the settings.
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals("co.solvania.proximity.ACTION_START_SERVICE", start.getAction());
        // Waits for the settings request to reach the server rather than asserting at once, since
        // it need not be done when idle() returns.
        host.pumpUntil(() -> host.server.requestCount("app/settings") == 1);
        host.stop();
    }
}
