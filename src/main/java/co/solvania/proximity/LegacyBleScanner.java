/*
 * Feeds BleScanner through the pre-5.0 startLeScan API, registering this object as the scan
 * callback so that stopLeScan can stop the same scan.
 */
package co.solvania.proximity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * BLE scanner on BluetoothAdapter.startLeScan (before Android 5.0).
 */
@SuppressWarnings("deprecation")
class LegacyBleScanner extends BleScanner implements BluetoothAdapter.LeScanCallback {

    LegacyBleScanner(Context context, LocationCallback callback) {
        super(context, callback);
    }

    @Override
    void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // startLeScan returns false when the scan did not start; that case is only logged.
        if (adapter == null || !adapter.startLeScan(this)) {
            Logger.debug("LegacyBleScanner - scan not started");
        }
    }

    @Override
    void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(this);
        }
    }

    /** Called by the adapter, on a Binder thread, for each advertisement. */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The RSSI is not used. onAdvertisement reposts the record to the main looper before
        // touching shared state.
        onAdvertisement(device.getAddress(), scanRecord);
    }
}
