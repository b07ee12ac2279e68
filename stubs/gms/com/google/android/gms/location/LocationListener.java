// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

import android.location.Location;

/** Receives locations from FusedLocationApi. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
