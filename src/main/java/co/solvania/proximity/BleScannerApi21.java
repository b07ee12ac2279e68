/*
 * Feeds BleScanner from the Android 5.0 LE scan API. One ScanCallback instance serves both
 * startScan and stopScan, because the platform identifies the scan to stop by that callback.
 * Single and batched results are unpacked one by one into onAdvertisement. Failures are only
 * logged, and the base class's started flag stays true.
 */
package co.solvania.proximity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * BLE scanner on the BluetoothLeScanner API (Android 5.0+).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleScannerApi21 extends BleScanner {

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            feed(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are fed in list order, as if each had arrived alone.
            for (ScanResult result : results) {
                feed(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.debug("BleScannerApi21 - scan failed: " + errorCode);
        }
    };

    BleScannerApi21(Context context, LocationCallback callback) {
        super(context, callback);
    }

    @Override
    void startScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off. In that case start begins no
        // scan and only the periodic exit check runs.
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** The LE scanner, or null (logged) without an adapter or while Bluetooth is off. */
    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Logger.debug("BleScannerApi21 - no Bluetooth LE scanner");
        }
        return scanner;
    }

    private void feed(ScanResult result) {
        // Results lacking a device or a scan record are dropped, because onAdvertisement needs
        // both an address and raw bytes.
        if (result.getDevice() != null && result.getScanRecord() != null) {
            onAdvertisement(result.getDevice().getAddress(), result.getScanRecord().getBytes());
        }
    }
}
