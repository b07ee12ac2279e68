/*
 * Drives the library's beacon handling through Robolectric's Bluetooth shadows. Scan records are
 * built from hex strings and pushed into the callback the library registered. The main looper
 * clock is then advanced so the hover, dwell and exit timers fire. The main test checks that the
 * broadcasts and the stub server's hits agree in order, and that telemetry sent with a hover comes
 * back through BeaconTarget's getters. Other tests cover the legacy LeScan path and Beacon.parse
 * on good and malformed records.
 */
package co.solvania.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.Location;
import android.os.Looper;

import co.solvania.proximity.altbeacon.Beacon;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconProximityTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    // Apple iBeacon: uuid, major 100, minor 7, tx power
    private static final String IB = "ff4c000215" + UUID.replace("-", "") + "00640007c5";
    // Eddystone UID: tx power, namespace, instance, RFU
    private static final String UID = "16aafe00e7edd1ebeac04e5defa0170be11ebe00010000";
    // TLM: version 0, 3000 mV, 24.5 C, PDUs, 1234.5 s
    private static final String TLM = "16aafe20000bb818800001234500003039";
    /**
     * Prefix of the per-beacon dwell alarm action; the inventory id is appended, as in DWELL +
     * 201.
     */
    private static final String DWELL = "co.solvania.proximity.ACTION_BEACON_DWELL_EVENT_";
    /**
     * Address A sends the iBeacon advert and address B the Eddystone frames; the first hit's mac
     * is checked against A.
     */
    private static final String A = "00:11:22:33:44:55";
    private static final String B = "00:11:22:33:44:66";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** A scan record: flags, then one AD structure (type and data). */
    private static byte[] record(String ad) {
        // ad.length() / 2 turns the hex digit count into a byte count, and %02x writes it as the
        // AD length byte; an ad of 26 hex digits gets the length byte 0d.
        return HexUtils.toByteArray("020106" + String.format("%02x", ad.length() / 2) + ad);
    }

    /** Through the BluetoothLeScanner's callback. */
    private void advertise(String address, byte[] bytes) {
        // parseFromBytes is reached by reflection because it is not public API; it builds the same
        // ScanRecord the platform hands to scan callbacks.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes));
        // Takes the first scan callback the library registered, so a scan must already be running,
        // as it is after startHost; the rssi -60 and timestamp 0 are fixed.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), record, -60, 0));
    }

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task that falls
     * due, which is how the hover and exit timers are made to fire.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void beaconsEnterHoverDwellExitWithTelemetry() throws Exception {
        HostTestSupport host = new HostTestSupport().startHost();
        // Unknown beacons, a cut record: nothing.
        advertise(A, record(IB.replace("0007c5", "0008c5")));
        advertise(B, record(UID.replace("0001", "0002")));
        advertise(A, Arrays.copyOf(record(IB), 20));
        // These known adverts each give an ENTER, 201 from A and 202 from B; the TLM frame that B
        // sends next supplies the telemetry carried by 202's hover hit.
        advertise(A, record(IB));
        advertise(B, record(UID));
        advertise(B, record(TLM));
        idle(5); // 202 hovers after 5 s, 201 not yet
        // Both beacons advertise again in each round, so they stay seen while time passes; only
        // the idle(20) below, with no adverts at all, brings the exits.
        advertise(A, record(IB));
        advertise(B, record(UID));
        idle(5); // 201 after the default 10 s
        advertise(A, record(IB));
        advertise(B, record(UID));
        // The dwell alarms are fired by hand, 201 first, which fixes the order of the two DWELL
        // entries in the expected list.
        host.fireAlarm(DWELL + 201);
        host.fireAlarm(DWELL + 202);
        // Six hits here: two ENTER, two HOVER and two DWELL.
        host.pumpUntil(() -> host.hits().size() == 6);
        // Twenty seconds with no adverts ends both visits and adds the two EXIT hits.
        idle(20);
        host.pumpUntil(() -> host.hits().size() == 8);
        // Each exit must also cancel that beacon's pending dwell alarm.
        assertFalse(host.hasAlarm(DWELL + 201) || host.hasAlarm(DWELL + 202));

        // Events and hits are compared as ordered lists, so this checks both the broadcast order
        // and the upload order.
        List<String> expected = Arrays.asList("BLE_ENTER 201", "EDY_ENTER 202", "EDY_HOVER 202", "BLE_HOVER 201",
                "BLE_DWELL 201", "EDY_DWELL 202", "BLE_EXIT 201", "EDY_EXIT 202");
        assertEquals(expected, host.events());
        assertEquals(expected, host.hits());
        assertEquals(A, host.server.hits().get(0).get("mac").getAsString());
        // The TLM values the server got with the hover, read on an Eddystone target.
        BeaconTarget target = new BeaconTarget(NearbyInventoryType.EDDYSTONE, 202, "", null, null, null,
                "ns", "in", 0, 0, null, null, null);
        // Index 2 is the EDY_HOVER 202 hit; its telemetry field is a JSON array of numbers, read
        // as Long values for the setter.
        target.setTelemetryData(Arrays.asList(
                new Gson().fromJson(host.server.hits().get(2).get("telemetry"), Long[].class)));
        // Uptime comes back in whole seconds, so 1234.5 s reads as 1234.
        assertEquals("3000 24.5 74565 1234", target.getTelemetryBatteryMilliVolts() + " "
                + target.getTelemetryTemperature() + " " + target.getTelemetryPduCount() + " "
                + target.getTelemetryUptimeSeconds());
        host.stop();
    }

    @Test
    public void legacyScannerReportsEnter() {
        StringBuilder events = new StringBuilder();
        // This LocationCallback keeps only beacon events, written as "TYPE id".
        BleScanner scanner = new LegacyBleScanner(RuntimeEnvironment.getApplication(), new LocationCallback() {
            public void onLocationChanged(Location l) { }
            public void onWiFiEvent(EventType t, WiFiTarget w) { }
            public void onBeaconEvent(EventType t, BeaconTarget b) {
                events.append(t + " " + b.getId());
            }
        });
        // The target's UUID is upper case, while the parsed advert is lower case (see
        // recordsParsedOrNull), so an ENTER here shows that matching ignores case.
        scanner.setTargets(Arrays.asList(new BeaconTarget(NearbyInventoryType.BEACON, 201, "", UUID.toUpperCase(),
                100, 7, null, null, 0, 0, null, null, null)));
        scanner.start();
        // getSingleLeScanCallback needs exactly the one callback that start registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(A), -60, record(IB));
        assertEquals("BLE_ENTER 201", events.toString());
    }

    @Test
    public void recordsParsedOrNull() {
        // Major and minor are replaced with values above 32767; the assertion expects 65534 and
        // 32769, so both are read as unsigned numbers.
        Beacon b = Beacon.parse(record(IB.replace("00640007", "fffe8001")));
        assertEquals(UUID + 65534 + 32769, b.getUuid() + b.getMajor() + b.getMinor());
        b = Beacon.parse(record(UID));
        assertEquals("edd1ebeac04e5defa017-0be11ebe0001", b.getNamespace() + "-" + b.getInstance());
        // The telemetry list keeps the raw field values as longs; 0xfffffffe shows that the 32-bit
        // field is read unsigned.
        b = Beacon.parse(record("16aafe200001f4ff80fffffffe00000001"));
        assertEquals(Arrays.asList(0L, 500L, 0xff80L, 0xfffffffeL, 1L), b.getTelemetry());
        // 0xff80 is -128 as a signed 16-bit value, and -128 / 256 = -0.5, so the temperature is
        // read as signed 8.8 fixed point.
        assertEquals(-0.5f, Beacon.calculateTemperature(0xff80L), 0f);

        // Every malformed case, null included, must give null rather than throw.
        byte[][] bad = {null, Arrays.copyOf(record(IB), 20), record(IB.substring(0, 50)), // cut, short
            record(IB.replace("4c00", "5900")), // not Apple
            record("16aafe1000"), record(TLM.replace("aafe2000", "aafe2001")), // URL, encrypted TLM
            record(UID.substring(0, 40)), record(TLM.substring(0, 32)), // short frames
            record(UID.replace("aafe", "abfe"))}; // another service
        for (byte[] record : bad) {
            assertNull(Beacon.parse(record));
        }
    }
}
