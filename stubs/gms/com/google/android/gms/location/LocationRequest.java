// Plain stand-in for the Google Play services client: no served package has these members (the
// project calls them by their obfuscated names) and Robolectric lacks the Play services app.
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
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the interval in ms. */
    public LocationRequest a(long millis) {
        this.interval = millis;
        return this;
    }

    /** Sets the fastest interval in ms; LocationManager has no such setting, so it is not kept. */
    public LocationRequest b(long millis) {
        return this;
    }
}
