/*
 * Receives each new device location.
 */
package co.solvania.proximity;

import android.location.Location;

/**
 * Told by {@link LocationHandler} when the device location changes.
 */
interface LocationChangeListener {

    void onLocationChanged(Location location);
}
