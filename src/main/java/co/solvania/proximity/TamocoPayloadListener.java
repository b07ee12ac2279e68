/*
 * Single-method callback; ProximityUtils.handleTrackResponse calls it only with a non-null
 * payload.
 */
package co.solvania.proximity;

/**
 * Implemented by the host app to receive the payload that the server answers to a hit.
 * Set it with {@link ProximityServiceManager#setTamocoPayloadListener}.
 */
public interface TamocoPayloadListener {

    void onPayloadReceived(String payload);
}
