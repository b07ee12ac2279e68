// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

/** Priority and interval of location updates. */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 60 * 60 * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets the priority. */
    public LocationRequest setPriority(int priority) {
        // Any int is kept here; the real LocationRequest rejects a value that is not a PRIORITY_
        // constant with IllegalArgumentException.
        this.priority = priority;
        return this;
    }

    /** Sets the interval in ms. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Sets the fastest interval in ms; LocationManager has no such setting, so it is not kept. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
