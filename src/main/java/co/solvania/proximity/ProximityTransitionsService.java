/*
 * Turns geofence transition intents from Google Play services location into geofence events for
 * the proximity service. IntentService runs onHandleIntent on a worker thread, one intent at a
 * time. onHandleIntent reads the GeofencingEvent and maps each triggering geofence's numeric
 * request id and the transition code to an EventType. reportGeofenceEvent then asks SettingsStore
 * whether to report the event and forwards it through ProximityUtils.sendAction.
 */
package co.solvania.proximity;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class ProximityTransitionsService extends IntentService {

    public ProximityTransitionsService() {
        super("ProximityTransitionsService");
    }

    /**
     * SettingsStore.markEnter, markDwell and markExit each decide whether the event goes on: a
     * false return stops it here. report starts true, so any other EventType skips the check and
     * is always sent.
     */
    private void reportGeofenceEvent(EventType type, long id) {
        boolean report = true;
        switch (type) {
            case GEOFENCE_ENTER:
                report = SettingsStore.markEnter(getApplicationContext(), id);
                break;
            case GEOFENCE_DWELL:
                report = SettingsStore.markDwell(getApplicationContext(), id);
                break;
            case GEOFENCE_EXIT:
                report = SettingsStore.markExit(getApplicationContext(), id);
                break;
        }
        if (!report) {
            Logger.debug("ProximityTransitionsService - " + type + " " + id + " ignored - event was already reported (or previous corresponding event was not reported)");
            return;
        } else {
            Logger.debug("ProximityTransitionsService - " + type + " " + id);
        }
        Bundle extras = new Bundle();
        // The type travels as its int value from getValue, so the receiver has to map that number
        // back to an EventType.
        extras.putInt("co.solvania.proximity.ACTION_GEOFENCE_EVENT.type", type.getValue());
        extras.putLong("co.solvania.proximity.ACTION_GEOFENCE_EVENT.id", id);
        ProximityUtils.sendAction(getApplicationContext(), "co.solvania.proximity.ACTION_GEOFENCE_EVENT", extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // get event
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event or an error code is only logged, and nothing is reported.
        if (event == null) {
            Logger.warn("ProximityTransitionsService - transition error, event is null");
        } else if (event.hasError()) {
            Logger.warn("ProximityTransitionsService - transition error, code: " + event.getErrorCode());
        } else {
            List<Geofence> list = event.getTriggeringGeofences();
            if (list == null || list.isEmpty()) { // theoretically this should not happen (transition event occurs as a result of some geofence)
                Logger.warn("ProximityTransitionsService - transition error, list of geofences is empty");
            } else {
                // One transition code applies to every geofence in the list, and each geofence is
                // reported on its own. For example, an exit from geofences "12" and "15" gives two
                // GEOFENCE_EXIT events, with ids 12 and 15.
                int transition = event.getGeofenceTransition();
                for (Geofence geofence : list) {
                    try {
                        // Request ids must parse as decimal longs. An id such as "abc" throws
                        // NumberFormatException, which is logged and skips only that geofence.
                        long id = Long.parseLong(geofence.getRequestId());
                        EventType type = null;
                        switch (transition) {
                            case Geofence.GEOFENCE_TRANSITION_ENTER:
                                type = EventType.GEOFENCE_ENTER;
                                break;
                            case Geofence.GEOFENCE_TRANSITION_EXIT:
                                type = EventType.GEOFENCE_EXIT;
                                break;
                            case Geofence.GEOFENCE_TRANSITION_DWELL:
                                type = EventType.GEOFENCE_DWELL;
                                break;
                        }
                        // Transition codes other than enter, exit and dwell leave type null, so
                        // they are dropped without a log entry.
                        if (type != null) {
                            reportGeofenceEvent(type, id);
                        }
                    } catch (NumberFormatException e) { // geofence id is not numeric
                        Logger.warn("ProximityTransitionsService - transition error, invalid geofence id: " + geofence.getRequestId());
                    }
                }
            }
        }
    }

}
