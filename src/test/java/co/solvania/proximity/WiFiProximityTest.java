/*
 * Checks WiFi proximity against the targets in the server data. Scan results give enter events,
 * dwell alarms give dwell events, and a later scan that no longer sees a target gives exit.
 * Joining and leaving a target network give connect and disconnect. Each test compares
 * host.events() with host.hits(), so every event the library reports must also reach the server,
 * in the same order.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiProximityTest {

    /**
     * Dwell alarm actions end in the target id; for example, DWELL + 101 is the alarm for the
     * Lobby-Guest target.
     */
    private static final String DWELL = "co.solvania.proximity.ACTION_WIFI_DWELL_EVENT_";

    private HostTestSupport host;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        host = new HostTestSupport().startHost();
        wifi = host.app.getSystemService(WifiManager.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A completed scan that found these SSID, BSSID pairs. */
    private void scan(String... ssidAndBssid) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come as SSID, BSSID pairs and must be even in number, since each step reads
        // the element at i + 1.
        for (int i = 0; i < ssidAndBssid.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidAndBssid[i], ssidAndBssid[i + 1], "", -50, 2412));
        }
        shadowOf(wifi).setScanResults(results);
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void twoTargetsEnterDwellAndExit() throws Exception {
        // Both targets are in one scan: Lobby-Guest is 101 and Cafe-Free is 102, as the expected
        // events show.
        scan("Lobby-Guest", "A4:2B:B0:11:22:33", "Cafe-Free", "00:11:22:33:44:55");
        host.pumpUntil(() -> host.hits().size() == 2);
        // The mac sent to the server keeps the BSSID exactly as scanned, here in upper case.
        assertEquals("A4:2B:B0:11:22:33", host.server.hits().get(0).get("mac").getAsString());

        // Firing the alarms by hand plays the dwell time passing; each alarm adds one hit, taking
        // the count from 2 to 4.
        host.fireAlarm(DWELL + 101);
        host.fireAlarm(DWELL + 102);
        host.pumpUntil(() -> host.hits().size() == 4);

        // A scan that sees neither target exits both, taking the hits from 4 to 6.
        scan("Other", "00:00:00:00:00:01");
        host.pumpUntil(() -> host.hits().size() == 6);
        // Gone: alarm cancelled, a late dwell intent gives nothing.
        assertFalse(host.hasAlarm(DWELL + 101));
        // Sent straight to ProximityServiceManager to play an alarm that went off after the exit.
        // After settle(), both lists must still hold six entries.
        host.app.sendBroadcast(new Intent(DWELL + 101).setClass(host.app, ProximityServiceManager.class));
        host.settle();
        List<String> expected = Arrays.asList("WIFI_ENTER 101", "WIFI_ENTER 102", "WIFI_DWELL 101",
                "WIFI_DWELL 102", "WIFI_EXIT 101", "WIFI_EXIT 102");
        assertEquals(expected, host.events());
        assertEquals(expected, host.hits());
    }

    @Test
    public void networksMatchingNoTargetGiveNothing() {
        // Out of range (no target), unknown, the lobby's SSID from another BSSID.
        scan("Far-Net", "00:00:00:00:01:09", "Random", "00:00:00:00:00:02", "Lobby-Guest", "a4:2b:b0:11:22:34");
        // settle() instead of pumpUntil, since nothing is expected; the check is that nothing
        // arrives.
        host.settle();
        assertTrue(host.events().isEmpty());
        assertTrue(host.hits().isEmpty());
    }

    @Test
    public void joiningAndLeavingTargetNetworks() {
        connect("Cafe-Free");
        // Joining Lobby-Guest while on Cafe-Free gives DISCONNECT 102 before CONNECT 101.
        connect("Lobby-Guest");
        // Leaving gives DISCONNECT 101. Random then adds nothing, so the test waits for four hits
        // in all.
        connect(null);
        connect("Random"); // not a target
        host.pumpUntil(() -> host.hits().size() == 4);
        List<String> expected = Arrays.asList("WIFI_CONNECT 102", "WIFI_DISCONNECT 102", "WIFI_CONNECT 101",
                "WIFI_DISCONNECT 101");
        assertEquals(expected, host.events());
        assertEquals(expected, host.hits());
    }

    /** The device joins the network with this SSID, or (null) leaves its network. */
    private void connect(String ssid) {
        boolean on = ssid != null;
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An SSID is set even when leaving, so the library must judge that the network is gone by
        // the DISCONNECTED state, not by the SSID.
        shadowOf(info).setSSID(on ? ssid : "Random");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? State.CONNECTED : State.DISCONNECTED);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        host.pumpUntil(() -> true);
    }
}
