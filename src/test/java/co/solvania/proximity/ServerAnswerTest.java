/*
 * Drives the library end to end under Robolectric against the local server that HostTestSupport
 * starts. Each test feeds in device events or API calls: a WiFi scan broadcast, a notification
 * tap, or calls on ProximityServiceManager. It then waits on what the server recorded, the
 * notifications posted or the broadcasts sent. The helpers all read the shared host field, so each
 * test must start a host before using them, and tearDown stops it.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import co.solvania.proximity.server.ProximityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {

    /**
     * KEY has 40 hex digits. The refusal checks derive a 38-digit key by dropping the first two
     * digits, and a non-hex key by turning each 'a' into 'x'.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff00112233";

    private HostTestSupport host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** A WiFi scan finds this network. */
    private void scan(String ssid, String bssid) {
        // One result at -50 dBm on 2412 MHz. Setting the results does not tell the library
        // anything; the SCAN_RESULTS_AVAILABLE broadcast is what makes receivers read the list.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Arrays.asList(ShadowScanResult.newInstance(ssid, bssid, "", -50, 2412)));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The user taps the only notification. */
    private ProximityActivity tapNotification() {
        // Waits until exactly one notification is posted. The intent saved in its contentIntent is
        // what a tap would start, so building the activity from it plays the tap.
        host.pumpUntil(() -> notifications().size() == 1);
        Intent content = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // setup() runs create, start and resume, so the activity has built its content view before
        // the test reads it.
        return Robolectric.buildActivity(ProximityActivity.class, content).setup().get();
    }

    /** Whether each broadcast with this action carried the error extra. */
    private List<Boolean> errors(String action, String extra) {
        // Gives one entry per broadcast of the action, in the order host.broadcasts holds them;
        // true means the error extra was present. For example, a success followed by a refusal
        // gives [false, true].
        return host.broadcasts.stream().filter(i -> action.equals(i.getAction()))
                .map(i -> i.hasExtra(extra)).collect(Collectors.toList());
    }

    /** The host tracks a tap and pushes KEY; then the n-th answers. */
    private void tapAndPush(int n) throws Exception {
        // Both calls go out before the wait. The counts include broadcasts from earlier calls in
        // the same test, so a second round waits for 2 of each, not 1.
        ProximityServiceManager.trackTap(host.app, "c1", "v2", "t3", "tac4");
        ProximityServiceManager.pushToVault(host.app, KEY);
        host.pumpUntil(() -> host.broadcastCount(ProximityService.TRACK_TAP_ACTION) == n
                && host.broadcastCount(ProximityService.PUSH_TO_VAULT_ACTION) == n);
    }

    @Test
    public void snippetNotificationOpensActivityAndClickIsRecorded() throws Exception {
        host = new HostTestSupport().startHost();
        // The BSSID is in lower case here, while WiFiProximityTest finds the same target with it
        // in upper case, so target matching ignores case.
        scan("Lobby-Guest", "a4:2b:b0:11:22:33");

        ProximityActivity activity = tapNotification();
        WebView view = (WebView) shadowOf(activity).getContentView();
        // Base64, so the colour's '#' is not read as the end of a data URL.
        ShadowWebView.LoadData page = shadowOf(view).getLastLoadData();
        assertEquals("base64", page.encoding);
        assertEquals("<html><body><h1 style=\"color:#0a6\">Welcome to the lobby</h1></body></html>",
                new String(Base64.decode(page.data, Base64.DEFAULT), "UTF-8"));
        // The click: a GET of hit 1's tracked URL.
        host.pumpUntil(() -> host.server.clicks().equals(Arrays.asList(1L)));
    }

    @Test
    public void redirectNotificationStartsViewAndFinishes() throws Exception {
        host = new HostTestSupport().startHost();
        scan("Cafe-Free", "02:00:00:00:00:01");

        ProximityActivity activity = tapNotification();
        // The ACTION_VIEW intent is only recorded by Robolectric, so the test reads the redirect
        // without any browser running.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/cafe-offer", view.getDataString());
        // The activity finishes itself during setup, right after starting the redirect.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payloadReachesListenerAndListenOnlyShowsNothing() throws Exception {
        // Reads the server data and gives creative 102 (the Cafe-Free target) a payload before the
        // host starts. Only this test's server hands that payload out.
        JsonObject data = ProximityServer.readData(Paths.get("stubs/server/server-data.json"));
        data.getAsJsonObject("creatives").getAsJsonObject("102").addProperty("payload", "cafe-10");
        host = new HostTestSupport(data).startHost();
        List<String> payloads = new ArrayList<>();
        ProximityServiceManager.setTamocoPayloadListener(payloads::add);
        // Set before the scan, so the hit delivers the payload to the listener but posts no
        // notification.
        ProximityServiceManager.enterListenOnlyMode(host.app);

        scan("Cafe-Free", "02:00:00:00:00:01");
        host.pumpUntil(() -> !payloads.isEmpty());
        // settle() after the payload arrives lets any later work run. Without it, the
        // empty-notification check could pass only because a notification had not been posted yet.
        host.settle();
        assertEquals(Arrays.asList("cafe-10"), payloads);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tapAndVaultKeyAreSentAndBroadcastWithErrorOnlyOnRefusal() throws Exception {
        host = new HostTestSupport().startHost();
        // Short or non-hex keys throw before anything is sent.
        assertThrows(PushToVaultArgumentException.class,
                () -> ProximityServiceManager.pushToVault(host.app, KEY.substring(2)));
        assertThrows(PushToVaultArgumentException.class,
                () -> ProximityServiceManager.pushToVault(host.app, KEY.replace('a', 'x')));
        // No service was started by the refused calls, so the key checks run in the caller before
        // any intent is sent.
        assertNull(shadowOf(host.app).getNextStartedService());

        tapAndPush(1);
        // custom_id is sent as an explicit JSON null when none was set.
        assertEquals("{\"code\":\"c1\",\"variant\":\"v2\",\"tag_id\":\"t3\",\"tac\":\"tac4\",\"custom_id\":null}",
                host.server.taps().get(0).toString());
        assertEquals(Arrays.asList(KEY), host.server.vaultKeys());

        // Wrong credentials: the server refuses both.
        SettingsStore.setApiSecret(host.app, "wrong");
        tapAndPush(2);
        assertEquals(Arrays.asList(false, true),
                errors(ProximityService.TRACK_TAP_ACTION, ProximityService.TRACK_TAP_ACTION_EXTRA_ERROR));
        assertEquals(Arrays.asList(false, true),
                errors(ProximityService.PUSH_TO_VAULT_ACTION, ProximityService.PUSH_TO_VAULT_ACTION_EXTRA_ERROR));
    }
}
