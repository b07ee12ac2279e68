/*
 * Polls WiFi from the main thread: start registers for scan-result and network-state broadcasts
 * and runs the first scan, and run reposts itself through the main Handler until stop. Each result
 * set is matched against the targets; inRange holds the ids reported as entered, and its changes
 * produce ENTER and EXIT events plus a one-shot dwell alarm per target. Network-state broadcasts
 * drive a separate connected target for CONNECT and DISCONNECT. Nothing is synchronized, so calls
 * belong on the main thread, where the Handler and receiver run.
 */
package co.solvania.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans WiFi networks every 30 s while started and reports enter, dwell and exit of the targets,
 * and connecting to / leaving a target network.
 */
class WiFiScanner extends BroadcastReceiver implements Runnable {

    /**
     * Time between scan requests; the platform may still refuse a startScan, which only skips that
     * round.
     */
    private static final long SCAN_INTERVAL_MILLIS = 30000;
    /**
     * The target id is appended, so each target has its own dwell alarm.
     */
    private static final String DWELL_ACTION = "co.solvania.proximity.ACTION_WIFI_DWELL_EVENT_";

    private final Context context;
    private final LocationCallback callback;
    private final LocationHandler locationHandler;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private List<WiFiTarget> targets = new ArrayList<>();
    /** Targets in range by id. */
    private final Map<Long, WiFiTarget> inRange = new HashMap<>();
    /** The target whose network the device is connected to, or null. */
    private WiFiTarget connected;
    /**
     * Guards start and stop, so repeated calls neither register the receiver twice nor unregister
     * one that is not registered, which would throw.
     */
    private boolean started;

    WiFiScanner(Context context, LocationCallback callback, LocationHandler locationHandler) {
        this.context = context;
        this.callback = callback;
        this.locationHandler = locationHandler;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    void start() {
        if (started) {
            return;
        }
        started = true;
        Logger.debug("WiFiScanner - start");
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered before the first scan so its results are not missed.
        context.registerReceiver(this, filter);
        run();
    }

    void stop() {
        if (!started) {
            return;
        }
        started = false;
        Logger.debug("WiFiScanner - stop");
        context.unregisterReceiver(this);
        // Removes the pending scan, which ends the run loop.
        handler.removeCallbacks(this);
        // Alarms are cancelled and state cleared without EXIT or DISCONNECT events; after a
        // restart, targets still in range report ENTER again.
        for (Long id : inRange.keySet()) {
            cancelAlarm(id);
        }
        inRange.clear();
        connected = null;
    }

    /** Replaces the targets; kept ids stay in range, dropped ones lose their alarm. */
    void setTargets(List<WiFiTarget> list) {
        // Targets match by id; a kept target is the new object but inherits the scanned BSSID, and
        // staying in inRange keeps ENTER from firing again. Example: in range {1, 2}, new list {2,
        // 3}: 2 is kept, 1 loses its alarm without an EXIT, and 3 can enter on the next scan.
        Map<Long, WiFiTarget> kept = new HashMap<>();
        for (WiFiTarget target : list) {
            WiFiTarget old = inRange.get(target.getId());
            if (old != null) {
                target.setMacScanned(old.getMacScanned());
                kept.put(target.getId(), target);
            }
        }
        for (Long id : inRange.keySet()) {
            if (!kept.containsKey(id)) {
                cancelAlarm(id);
            }
        }
        inRange.clear();
        inRange.putAll(kept);
        // Copied, so later changes to the caller's list do not affect scanning.
        targets = new ArrayList<>(list);
        if (connected != null) {
            // Re-resolved by SSID, so connected points to an object from the new list, or becomes
            // null without a DISCONNECT if that network is no longer a target.
            connected = findBySsid(connected.getSsid());
        }
    }

    boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /** The dwell alarm of a target went off: WIFI_DWELL if it is still in range. */
    void onDwellEvent(long id) {
        // An alarm for a target that exited or was dropped finds nothing here and is ignored.
        WiFiTarget target = inRange.get(id);
        if (target != null) {
            callback.onWiFiEvent(EventType.WIFI_DWELL, target);
        }
    }

    /** Starts a scan and schedules the next one. */
    @Override
    public void run() {
        if (!wifiManager.startScan()) {
            Logger.debug("WiFiScanner - scan not started");
        }
        handler.postDelayed(this, SCAN_INTERVAL_MILLIS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            // A failed scan (API 23+) leaves the old results: ignore them
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)) {
                onScanResults();
            }
        } else {
            // Only two actions are registered, so anything that is not a scan result is a
            // network-state change.
            onNetworkState(intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        }
    }

    private void onScanResults() {
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            Logger.debug("WiFiScanner - no scan results", e);
            return;
        }
        if (results == null) {
            results = Collections.emptyList();
        }
        boolean entered = false;
        for (WiFiTarget target : targets) {
            long id = target.getId();
            String bssid = match(target, results);
            // ENTER fires only on the change from out of range to in range; a target already in
            // range stays as it is, even if now seen on another BSSID.
            if (bssid != null && !inRange.containsKey(id)) {
                inRange.put(id, target);
                target.setMacScanned(bssid);
                callback.onWiFiEvent(EventType.WIFI_ENTER, target);
                // Fires after the target's dwell time unless an exit or stop cancels it first.
                ServiceController.scheduleAlarm(context, DWELL_ACTION + id, target.getDwellMillis(context));
                entered = true;
            } else if (bssid == null && inRange.remove(id) != null) {
                cancelAlarm(id);
                callback.onWiFiEvent(EventType.WIFI_EXIT, target);
            }
        }
        // One location refresh per scan, however many targets entered.
        if (entered && locationHandler != null) {
            locationHandler.refreshLocation();
        }
    }

    /** Returns the BSSID of the result matching the target, or null. */
    private static String match(WiFiTarget target, List<ScanResult> results) {
        String mac = target.getMac();
        for (ScanResult result : results) {
            // The SSID must match exactly, case included; a null or empty MAC accepts any BSSID,
            // otherwise the BSSID must match ignoring case. The first matching result wins.
            if (target.getSsid().equals(result.SSID)
                    && (mac == null || mac.length() == 0 || mac.equalsIgnoreCase(result.BSSID))) {
                return result.BSSID;
            }
        }
        return null;
    }

    private void onNetworkState(NetworkInfo info) {
        if (info == null) {
            return;
        }
        WiFiTarget now = connected;
        if (info.isConnected()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
            // getSSID returns a UTF-8 name wrapped in double quotes, so they are stripped before
            // matching: "Cafe" becomes Cafe, and an unquoted value stays as is.
            if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            now = findBySsid(ssid);
        } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
            now = null;
        }
        // Reference comparison is enough because both values come from the targets list. Switching
        // from target A to B fires DISCONNECT for A, then CONNECT for B.
        if (now != connected) {
            if (connected != null) {
                callback.onWiFiEvent(EventType.WIFI_DISCONNECT, connected);
            }
            connected = now;
            if (now != null) {
                callback.onWiFiEvent(EventType.WIFI_CONNECT, now);
            }
        }
    }

    private WiFiTarget findBySsid(String ssid) {
        // The first target with this SSID wins; a null SSID matches none.
        for (WiFiTarget target : targets) {
            if (target.getSsid().equals(ssid)) {
                return target;
            }
        }
        return null;
    }

    private void cancelAlarm(long id) {
        ServiceController.cancelAlarm(context, DWELL_ACTION + id);
    }
}
