/*
 * Holds one Wi-Fi network to watch for, built from explicit values, from a NearbyInventory entry,
 * or as a copy of another target. The ssid must be non-empty, the dwell time falls back to a
 * settings default, and the scanned MAC is filled in later by package code.
 */
package co.solvania.proximity;

import android.content.Context;

public class WiFiTarget {

    private long id;
    private String name;
    private String ssid;
    private int dwellMillis;
    private Double latitude;
    private Double longitude;
    private String mac;
    private String macScanned;

    /**
     * checkParams runs before any field is set, so a null or empty ssid throws
     * IllegalArgumentException and no target is created. macScanned starts null.
     */
    public WiFiTarget(long id, String name, String ssid, int dwellMillis, Double latitude, Double longitude, String mac) {
        checkParams(ssid);
        this.id = id;
        this.name = name;
        this.ssid = ssid;
        this.dwellMillis = dwellMillis;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mac = mac;
    }

    public WiFiTarget(NearbyInventory inventory) {
        this(inventory.getId(), inventory.getName(), inventory.getSsid(), inventory.getDwellMillis(), inventory.getLatitude(), inventory.getLongitude(), inventory.getMac());
    }

    /**
     * Copies every field, macScanned included, and does not run checkParams. It relies on the
     * source having passed that check already.
     */
    public WiFiTarget(WiFiTarget source) {
        this.id = source.id;
        this.name = source.name;
        this.ssid = source.ssid;
        this.dwellMillis = source.dwellMillis;
        this.latitude = source.latitude;
        this.longitude = source.longitude;
        this.mac = source.mac;
        this.macScanned = source.macScanned;
    }

    private void checkParams(String ssid) {
        if (ssid == null || ssid.length() == 0) {
            throw new IllegalArgumentException("invalid ssid");
        }
    }

    /**
     * A dwellMillis of zero or less means the default is used. For example, 0 returns the
     * ProximitySettings default, while 30000 returns 30000.
     */
    public int getDwellMillis(Context context) {
        return dwellMillis > 0 ? dwellMillis : ProximitySettings.getInstance(context).getDefaultDwellMillis();
    }

    public long getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    public String getMacScanned() {
        return macScanned;
    }

    public String getName() {
        return name;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * This is package-private, so only code in this package can record the MAC seen during a scan.
     */
    void setMacScanned(String macScanned) {
        this.macScanned = macScanned;
    }

    @Override
    public String toString() {
        return "WiFiTarget{id=" + id + ", name=" + name + ", ssid=" + ssid + ", mac=" + mac + ", macScanned=" + macScanned + "}";
    }
}
