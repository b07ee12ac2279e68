/*
 * Names the four target kinds that scanners and events branch on.
 */
package co.solvania.proximity;

/**
 * The kinds of item in the nearby inventory.
 */
public enum NearbyInventoryType {
    BEACON, EDDYSTONE, WIFI, GEOFENCE
}
