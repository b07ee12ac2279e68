/*
 * Turns raw scan records into beacon events. Each record is parsed and matched against the current
 * targets, and the result is tracked in a per-id map. A first match reports ENTER and schedules a
 * dwell alarm through ServiceController. When the alarm comes back through onDwellEvent it reports
 * DWELL once. Later sightings refresh lastSeen and may report HOVER once. A check that reposts
 * itself every 5 s reports EXIT for entries gone quiet and cancels their alarms. All state is
 * touched on the main looper, and events are ignored until start and after stop.
 */
package co.solvania.proximity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.solvania.proximity.altbeacon.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Matches BLE advertisements against the beacon targets and reports enter, hover, dwell and exit.
 * Subclasses run the platform scan and pass each advertisement to {@link #onAdvertisement}.
 */
abstract class BleScanner implements Runnable {

    private static final long CHECK_MILLIS = 5000;
    /**
     * Because the check runs every 5 s, an EXIT comes between 15 and about 20 s after the last
     * sighting.
     */
    private static final long EXIT_MILLIS = 15000;
    /**
     * Each target gets its own alarm action. For example, target 42 uses this prefix followed by
     * "42", so scheduling and cancelling by id only touch that target's alarm.
     */
    private static final String DWELL_ACTION = "co.solvania.proximity.ACTION_BEACON_DWELL_EVENT_";

    private final Context context;
    private final LocationCallback callback;
    /**
     * Every read and write of targets and inRange happens on this main-looper handler, which is
     * why a plain HashMap is enough.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private List<BeaconTarget> targets = new ArrayList<>();
    /** Targets in range by id. */
    private final Map<Long, InRange> inRange = new HashMap<>();
    private boolean started;

    /** A target in range: when it entered, when it was last seen, what was reported. */
    private static class InRange {
        BeaconTarget target;
        final long since;
        long lastSeen;
        boolean hovered;
        boolean dwelled;

        InRange(BeaconTarget target, long now) {
            this.target = target;
            since = now;
            lastSeen = now;
        }
    }

    BleScanner(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Starts the platform scan. */
    abstract void startScan();

    /** Stops the platform scan. */
    abstract void stopScan();

    void start() {
        if (started) {
            return;
        }
        // Set before the scan attempt, so a failing platform scan still leaves the periodic check
        // running and a later stop still calls stopScan.
        started = true;
        Logger.debug("BleScanner - start");
        try {
            startScan();
        } catch (SecurityException | IllegalStateException e) {
            Logger.warn("BleScanner - scan not started", e);
        }
        handler.postDelayed(this, CHECK_MILLIS);
    }

    void stop() {
        if (!started) {
            return;
        }
        started = false;
        Logger.debug("BleScanner - stop");
        try {
            stopScan();
        } catch (SecurityException | IllegalStateException e) {
            Logger.warn("BleScanner - scan not stopped", e);
        }
        // In-range targets are dropped without EXIT reports. Their dwell alarms are cancelled
        // first, so no DWELL fires afterwards.
        handler.removeCallbacks(this);
        for (Long id : inRange.keySet()) {
            cancelAlarm(id);
        }
        inRange.clear();
    }

    /** Replaces the targets; kept ids stay in range, dropped ones lose their alarm. */
    void setTargets(List<BeaconTarget> list) {
        Map<Long, InRange> kept = new HashMap<>();
        for (BeaconTarget target : list) {
            InRange state = inRange.get(target.getId());
            if (state != null) {
                // The new target object takes over the scanned MAC and telemetry, which the TLM
                // match in onAdvertisement and the beacon hit body rely on. The hovered and
                // dwelled flags stay set, so ENTER and HOVER are not repeated.
                target.setMacScanned(state.target.getMacScanned());
                target.setTelemetryData(state.target.getTelemetryRawData());
                state.target = target;
                kept.put(target.getId(), state);
            }
        }
        for (Long id : inRange.keySet()) {
            if (!kept.containsKey(id)) {
                cancelAlarm(id);
            }
        }
        inRange.clear();
        inRange.putAll(kept);
        // Copied so that later changes to the caller's list don't alter the loop in
        // onAdvertisement.
        targets = new ArrayList<>(list);
    }

    boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The dwell alarm of a target went off: DWELL once if it is still in range. */
    void onDwellEvent(long id) {
        InRange state = inRange.get(id);
        if (state != null && !state.dwelled) {
            state.dwelled = true;
            report(state.target, EventType.BLE_DWELL, EventType.EDY_DWELL);
        }
    }

    /** Handles an advertisement on the main thread; subclasses call it from any thread. */
    protected void onAdvertisement(final String address, final byte[] scanRecord) {
        // Scan callbacks may come on other threads. Reposting makes the recursive call run on the
        // main looper, where this check then passes.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onAdvertisement(address, scanRecord);
                }
            });
            return;
        }
        Beacon beacon = Beacon.parse(scanRecord);
        if (!started || beacon == null) {
            return;
        }
        // elapsedRealtime is monotonic, so wall-clock changes don't skew hover or exit timing.
        long now = SystemClock.elapsedRealtime();
        for (BeaconTarget target : targets) {
            InRange state = inRange.get(target.getId());
            if (beacon.isTelemetry()) {
                // TLM frames carry no id: they belong to the Eddystone target seen at that address
                if (state != null && target.getType() == NearbyInventoryType.EDDYSTONE
                        && address.equals(target.getMacScanned())) {
                    target.setTelemetryData(beacon.getTelemetry());
                }
            } else if (matches(target, beacon)) {
                target.setMacScanned(address);
                // On a first sighting the target enters the map and reports ENTER, and its alarm
                // is set to getDwellMillis.
                if (state == null) {
                    inRange.put(target.getId(), new InRange(target, now));
                    report(target, EventType.BLE_ENTER, EventType.EDY_ENTER);
                    ServiceController.scheduleAlarm(context, DWELL_ACTION + target.getId(),
                            target.getDwellMillis(context));
                } else {
                    state.lastSeen = now;
                    // Hover is only checked when the target is sighted. For example, with an entry
                    // at 100000 ms and a 10000 ms hover time, the first sighting at or after
                    // 110000 ms reports HOVER, and only once.
                    if (!state.hovered && now - state.since >= target.getHoverMillis(context)) {
                        state.hovered = true;
                        report(target, EventType.BLE_HOVER, EventType.EDY_HOVER);
                    }
                }
            }
        }
    }

    /** Periodic check: EXIT for the targets not seen for 15 s. */
    @Override
    public void run() {
        long now = SystemClock.elapsedRealtime();
        // The iterator's remove is used because removing through the map while iterating would
        // throw ConcurrentModificationException.
        for (Iterator<InRange> it = inRange.values().iterator(); it.hasNext(); ) {
            InRange state = it.next();
            if (now - state.lastSeen >= EXIT_MILLIS) {
                it.remove();
                cancelAlarm(state.target.getId());
                report(state.target, EventType.BLE_EXIT, EventType.EDY_EXIT);
            }
        }
        // Reschedules itself unconditionally; only the removeCallbacks in stop ends the cycle.
        handler.postDelayed(this, CHECK_MILLIS);
    }

    private static boolean matches(BeaconTarget target, Beacon beacon) {
        // WIFI and GEOFENCE targets never match. iBeacon frames compare the UUID ignoring case and
        // major and minor exactly; Eddystone UID frames compare namespace and instance ignoring
        // case.
        if (target.getType() == NearbyInventoryType.BEACON) {
            return beacon.isIBeacon() && target.getUuid().equalsIgnoreCase(beacon.getUuid())
                    && target.getMajor() == beacon.getMajor() && target.getMinor() == beacon.getMinor();
        }
        return target.getType() == NearbyInventoryType.EDDYSTONE && beacon.isEddystoneUid()
                && target.getNamespace().equalsIgnoreCase(beacon.getNamespace())
                && target.getInstance().equalsIgnoreCase(beacon.getInstance());
    }

    /** Reports the iBeacon or the Eddystone event type, by the type of the target. */
    private void report(BeaconTarget target, EventType beacon, EventType eddystone) {
        // Picks the Eddystone event for EDDYSTONE targets and the iBeacon event for all other
        // types.
        callback.onBeaconEvent(target.getType() == NearbyInventoryType.EDDYSTONE ? eddystone : beacon,
                target);
    }

    private void cancelAlarm(long id) {
        ServiceController.cancelAlarm(context, DWELL_ACTION + id);
    }
}
