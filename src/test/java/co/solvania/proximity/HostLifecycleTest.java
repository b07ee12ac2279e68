/*
 * Covers how ProximityServiceManager starts, stops, pauses and resumes ProximityService around the
 * host app's lifecycle. The cases are foreground-only mode with activity tracking, the boot and
 * user-present broadcasts, pause and resume, and location permission requests. Started services
 * are read from the Application shadow and handed over by HostTestSupport. The stub server's
 * app/settings count shows when the service has really connected and fetched settings. setUp only
 * creates the support object and leaves starting the host to each test.
 */
package co.solvania.proximity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostLifecycleTest {

    private static final String P = "co.solvania.proximity.";
    private static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    private HostTestSupport host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new HostTestSupport();
        app = host.app;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private boolean tracked() {
        // Reads Application's private callback list by reflection; if the list holds
        // ActivityLifecycleTracker's singleton, activities are being followed.
        return ReflectionHelpers.<java.util.List<?>>getField(app, "mActivityLifecycleCallbacks").contains(ActivityLifecycleTracker.getInstance());
    }

    private String next() {
        // Takes the next started-service Intent off the queue, so each call uses one up; returns
        // null when none are left.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private int settings() {
        return host.server.requestCount("app/settings");
    }

    @Test
    public void foregroundOnlyAtSdk35() throws Exception {
        host.startHost();
        // onBind's binder must hand back the very service instance that was started.
        assertSame(host.service, ((ProximityServiceBinder) host.service.onBind(null)).getService());
        // setup brings the activity to resumed, so the app is in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        host.settle();
        // 8.0+: foreground-only forced and kept; in the foreground nothing starts.
        ProximityServiceManager.changeForegroundOnlyMode(app, false);
        // The request to turn the mode off was ignored: foreground-only is still on, the service
        // isn't paused, and the tracker is registered.
        assertTrue(!SettingsStore.isPaused(app) && SettingsStore.isForegroundOnly(app) && tracked());
        // Neither the broadcast nor another onApplicationCreate queues a start, as next()
        // confirms.
        new ProximityServiceManager().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        ProximityServiceManager.onApplicationCreate(app);
        assertNull(next());
        ProximityService service = host.service;
        // Stopping the only activity sends the app to the background, and in foreground-only mode
        // the service then stops itself.
        activity.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as Android would
        host.service = null;
        host.deliverCommands(); // the stop that onDestroy sent finds no service
        // Nothing is left running or scheduled after the service is destroyed.
        assertTrue(!ProximityService.isRunning() && host.alarms().isEmpty());
        // Returning to the foreground starts the service again, and it fetches settings a second
        // time.
        activity.restart();
        host.pumpUntil(() -> settings() == 2);
        activity.stop();
    }

    @Test
    public void pauseAndResume() throws Exception {
        ProximityServiceManager.setApiIdAndSecret(app, "demo-app", "demo-secret");
        shadowOf(app).grantPermissions(FINE);
        // With false the service comes up paused, as the next assertion checks.
        ProximityServiceManager.onApplicationCreate(app, false);
        host.settle();
        // Paused: no connect, no settings.
        assertTrue(host.service != null && SettingsStore.isPaused(app) && settings() == 0);
        // Paused again while location is still connecting: the connect is dropped.
        ProximityServiceManager.resumeTamoco(app);
        // Each command is delivered at once, so the pause arrives while the resumed service is
        // still connecting to location.
        host.deliverCommands();
        ProximityServiceManager.pauseTamoco(app);
        host.deliverCommands();
        host.settle();
        // Still no settings request: the pause dropped the connect before anything reached the
        // server.
        assertEquals(0, settings());
        ProximityServiceManager.resumeTamoco(app);
        // The scheduled inventory alarm shows that the resumed service got through settings and
        // inventory.
        host.pumpUntil(() -> host.hasAlarm(P + "ACTION_UPDATE_INVENTORY"));
        ProximityServiceManager.pauseTamoco(app);
        // The wake lock stays held while the pause works through the disconnect.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // disconnect -> stopService -> onDestroy; wake lock released
        host.pumpUntil(() -> host.service == null);
        assertFalse(lock.isHeld() || ProximityService.isRunning());
        // Pause clears every alarm and is kept in SettingsStore.
        assertTrue(SettingsStore.isPaused(app) && host.alarms().isEmpty());
        ProximityServiceManager.resumeTamoco(app);
        // Resuming starts everything again, which gives the second settings request.
        host.pumpUntil(() -> settings() == 2);
    }

    @Test
    public void foregroundModeAndBootBeforeAndroid8() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field set by reflection; the finally block restores it so the
        // change doesn't reach later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // Both modes are tried in turn, each followed by a boot broadcast.
            for (boolean on : new boolean[] {true, false}) {
                ProximityServiceManager.changeForegroundOnlyMode(app, on);
                new ProximityServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
                assertTrue(SettingsStore.isForegroundOnly(app) == on && tracked() == on);
                // Each mode change sends FOREGROUND_MODE_CHANGED to the service; after boot a
                // start follows only when foreground-only is off.
                assertEquals(P + "FOREGROUND_MODE_CHANGED", next());
                assertEquals(on ? null : P + "ACTION_START_SERVICE", next());
            }
            // The loop left the mode off, so onApplicationCreate starts the service and registers
            // no tracker.
            ProximityServiceManager.onApplicationCreate(app);
            assertEquals(P + "ACTION_START_SERVICE", next());
            assertFalse(tracked());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void permissionsAndGrant() throws Exception {
        ProximityServiceManager.setApiIdAndSecret(app, "demo-app", "demo-secret");
        ProximityServiceManager.onApplicationCreate(app);
        host.settle(); // no permission: no location connect
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String coarse = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        // Coarse location is already held before the request.
        shadowOf(app).grantPermissions(coarse);
        String[] asked = ProximityServiceManager.requestPermissions(activity, new String[] {coarse});
        // Only fine location is asked for: the coarse permission already held is left out, and
        // fine is added even though the caller didn't list it.
        assertArrayEquals(new String[] {FINE}, asked);
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // 23 is the library's request code; the result calls below show that other codes are
        // ignored.
        assertEquals(23, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(FINE);
        // Another request code, or fine location denied: nothing sent.
        ProximityServiceManager.onRequestPermissionsResult(activity, 1, asked, new int[] {0});
        ProximityServiceManager.onRequestPermissionsResult(activity, 23, asked, new int[] {-1});
        host.settle();
        assertEquals(0, settings());
        // Request code 23 with result 0 (PERMISSION_GRANTED) leads to a connect and the first
        // settings request.
        ProximityServiceManager.onRequestPermissionsResult(activity, 23, asked, new int[] {0});
        host.pumpUntil(() -> settings() == 1);
    }
}
