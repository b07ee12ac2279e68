// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered geofences, each with its PendingIntent, and answers Status 0, or
 * status 13 without a change when the client is not connected. It fires no transitions itself.
 */
public class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<String, PendingIntent>();

    GeofencingApi() {
    }

    private static PendingResult<Status> result(int code) {
        return new PendingResult<Status>(new Status(code));
    }

    /** Registers the geofences; one with a known request id replaces the earlier one. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return result(13);
        }
        // There is no limit here, while Play services refuses more than 100 geofences per app with
        // status 1001, GEOFENCE_TOO_MANY_GEOFENCES.
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return result(0);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        if (!client.isConnected()) {
            return result(13);
        }
        for (String id : requestIds) {
            geofences.remove(id);
            intents.remove(id);
        }
        return result(0);
    }

    /** Removes every geofence registered with an equal PendingIntent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return result(13);
        }
        for (Iterator<Map.Entry<String, PendingIntent>> it = intents.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PendingIntent> entry = it.next();
            if (entry.getValue().equals(pendingIntent)) {
                geofences.remove(entry.getKey());
                it.remove();
            }
        }
        return result(0);
    }

    /** @return the registered geofences, in the order they were first added. */
    public List<Geofence> getRegisteredGeofences() {
        // The Play services GeofencingApi has no such method, nor getRegisteredPendingIntent; the
        // stub adds both so tests can read the registrations and fire their intents.
        return new ArrayList<Geofence>(geofences.values());
    }

    /** @return the PendingIntent of the last registered geofence, or null when none is registered. */
    public PendingIntent getRegisteredPendingIntent() {
        PendingIntent last = null;
        for (PendingIntent pendingIntent : intents.values()) {
            last = pendingIntent;
        }
        return last;
    }
}
