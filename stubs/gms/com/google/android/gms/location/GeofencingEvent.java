// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition read from the extras below. Whoever plays the device fires the
 * registered PendingIntent with them.
 */
public class GeofencingEvent {
    /** int: GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String[]: request ids of the triggering geofences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    /** int: error code, 0 (or absent) for none. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /** @return the event in the intent, or null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, 0);
    }

    /** @return the transition, or -1 when the extra is absent. */
    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** @return geofences carrying the request ids, or null when the extra is absent. */
    public List<Geofence> getTriggeringGeofences() {
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>(ids.length);
        for (String id : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
