// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Geofences to add. */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        /** The stand-in fires no transitions itself, so the trigger is not kept. */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            // An empty request builds here; the real GeofencingRequest.Builder throws
            // IllegalArgumentException when no geofence was added.
            return new GeofencingRequest(new ArrayList<Geofence>(geofences));
        }
    }
}
