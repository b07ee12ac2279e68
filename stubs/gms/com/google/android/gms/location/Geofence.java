// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

/** A geofence; the stand-in keeps only its request id. */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /** Builds a Geofence; region, transitions, loitering delay and expiration are not kept. */
    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        /** Sets the transition types. */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /** Sets the loitering delay in ms. */
        public Builder setLoiteringDelay(int loiteringDelayMillis) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Geofence build() {
            // Nothing is checked, so an unset request id gives a geofence whose id is null. The
            // Play services builder throws IllegalArgumentException when the id, region,
            // transitions or expiration is unset.
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return "Geofence[" + id + "]";
                }
            };
        }
    }
}
