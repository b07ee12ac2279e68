/*
 * Combines location changes with WiFi and beacon events in one callback type that the scanners
 * report to.
 */
package co.solvania.proximity;

/**
 * Receives the location changes and the events of the WiFi and beacon scanners.
 */
interface LocationCallback extends LocationChangeListener {

    void onWiFiEvent(EventType type, WiFiTarget target);

    void onBeaconEvent(EventType type, BeaconTarget target);
}
