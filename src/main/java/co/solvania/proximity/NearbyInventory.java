/*
 * Describes one nearby item as the server sends it. Which fields carry values depends on the type:
 * UUID, major and minor for iBeacon; namespace and instance for Eddystone; SSID and MAC for WiFi;
 * latitude, longitude and radius for geofences. Boxed fields stay null when the server leaves them
 * out.
 */
package co.solvania.proximity;

/**
 * One item of the nearby inventory as the server sends it. Dwell and hover come in seconds.
 */
class NearbyInventory {

    private long id;
    private String name;
    private NearbyInventoryType type;
    private String uuid;
    private Integer major;
    private Integer minor;
    private String namespace;
    private String instance;
    private String ssid;
    private String mac;
    private Double latitude;
    private Double longitude;
    private Integer radius;
    private Integer dwell;
    private Integer hover;
    private Double distance;

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    NearbyInventoryType getType() {
        return type;
    }

    String getUuid() {
        return uuid;
    }

    Integer getMajor() {
        return major;
    }

    Integer getMinor() {
        return minor;
    }

    String getNamespace() {
        return namespace;
    }

    String getInstance() {
        return instance;
    }

    String getSsid() {
        return ssid;
    }

    String getMac() {
        return mac;
    }

    Double getLatitude() {
        return latitude;
    }

    Double getLongitude() {
        return longitude;
    }

    Integer getRadius() {
        return radius;
    }

    /** @return the dwell time in ms, 0 when the server gives none (the default then applies) */
    int getDwellMillis() {
        // Seconds become milliseconds; for example, 30 gives 30000. A missing value gives 0.
        return (dwell != null) ? dwell * 1000 : 0;
    }

    /** @return the hover time in ms, 0 when the server gives none (the default then applies) */
    int getHoverMillis() {
        return (hover != null) ? hover * 1000 : 0;
    }

    /** @return the distance from the device in meters as computed by the server, or null */
    Double getDistance() {
        // InventoryComparator sorts null distances last.
        return distance;
    }
}
