// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Hands location calls on to android.location.LocationManager of the client's context. */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** @return the most recent last known location of all providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            return null;
        }
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Registers the listener on the main looper, replacing its earlier registration. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        if (!client.isConnected()) {
            return;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener wrapper = location -> listener.onLocationChanged(location);
        listeners.put(listener, wrapper);
        // Only the interval and whether the priority is PRIORITY_NO_POWER are used; every other
        // priority goes to the GPS provider with no minimum distance. The fused provider instead
        // chooses among location sources by priority.
        String provider = request.priority == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER;
        locationManager(client).requestLocationUpdates(provider, request.interval, 0f, wrapper,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (!client.isConnected()) {
            return;
        }
        android.location.LocationListener wrapper = listeners.remove(listener);
        if (wrapper != null) {
            locationManager(client).removeUpdates(wrapper);
        }
    }
}
