// Plain stand-in for the Google Play services client: no served package has these members (the
// project calls them by their obfuscated names) and Robolectric lacks the Play services app.
package com.google.android.gms.location;

import android.location.Location;

/** Receives locations from FusedLocationApi. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
