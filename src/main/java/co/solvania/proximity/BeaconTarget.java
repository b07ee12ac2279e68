package co.solvania.proximity;

import android.content.Context;

import co.solvania.proximity.altbeacon.Beacon;

import java.util.List;

/**
 * Contains details of a single iBeacon or Eddystone target.
 */
public class BeaconTarget
{
  private NearbyInventoryType    type;
  private long                   id;
  private String                 name;
  private String                 uuid;
  private Integer                major;
  private Integer                minor;
  private String                 namespace;
  private String                 instance;
  private int                    dwellMillis;
  private int                    hoverMillis;
  private Double                 latitude;
  private Double                 longitude;
  private String                 mac;

  /**
   * These two fields are never set by any constructor except the copy constructor, so they stay
   * null until their setters are called.
   */
  private String                 macScanned;          // set locally
  private List<Long>             telemetryData;       // set locally

  /**
   * Creates a copy of a source instance.
   *
   * @param source The source instance.
   */
  public BeaconTarget(BeaconTarget source)
  {
    type = source.type;
    id = source.id;
    name = source.name;
    uuid = source.uuid;
    major = source.major;
    minor = source.minor;
    namespace = source.namespace;
    instance = source.instance;
    dwellMillis = source.dwellMillis;
    hoverMillis = source.hoverMillis;
    latitude = source.latitude;
    longitude = source.longitude;
    mac = source.mac;
    macScanned = source.macScanned;
    // The telemetry list reference is shared, not copied, so changing the list's contents through
    // either object shows in both.
    telemetryData = source.telemetryData;
  }

  /**
   * Creates an instance based on the specified {@link NearbyInventory} object.
   *
   * @param inventory A {@link NearbyInventory} object.
   */
  public BeaconTarget(NearbyInventory inventory)
  {
    // Goes through the validating constructor, so inventory without the identifiers its type needs
    // throws IllegalArgumentException here.
    this(inventory.getType(), inventory.getId(), inventory.getName(),
            inventory.getUuid(), inventory.getMajor(), inventory.getMinor(),
            inventory.getNamespace(), inventory.getInstance(),
            inventory.getDwellMillis(), inventory.getHoverMillis(),
            inventory.getLatitude(), inventory.getLongitude(), inventory.getMac());
  }

  /**
   * @param type The type of beacon.
   * @param id The unique ID of the beacon as known to the server.
   * @param name A useful name or description for the beacon.
   * @param uuid The UUID (Universally Unique ID).
   * @param major The major value.
   * @param minor The minor value.
   * @param namespace The Eddystone namespace.
   * @param instance The Eddystone instance.
   * @param dwellMillis The dwell threshold in milliseconds. Pass zero to use
   *          the default value from the settings.
   * @param hoverMillis The hover threshold in milliseconds. Pass zero to use
   *          the default value from the settings.
   * @param latitude An optional latitude, or null if not known.
   * @param longitude An optional longitude, or null if not known.
   * @param mac The MAC address of the beacon.
   */
  public BeaconTarget(final NearbyInventoryType type, final long id, final String name,
                      final String uuid, final Integer major, final Integer minor,
                      final String namespace, final String instance,
                      final int dwellMillis, final int hoverMillis,
                      final Double latitude, final Double longitude,
                      final String mac)
  {
    // Switching on a null type throws NullPointerException before any field is set. Only BEACON
    // and EDDYSTONE identifiers are validated; any other type accepts null identifiers.
    switch (type)
    {
      case BEACON:
        checkParams(uuid, major, minor);
        break;
      case EDDYSTONE:
        checkParams(namespace, instance);
        break;
      default:
        break;
    }

    this.type = type;
    this.id = id;
    this.name = name;
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.namespace = namespace;
    this.instance = instance;
    this.dwellMillis = dwellMillis;
    this.hoverMillis = hoverMillis;
    this.latitude = latitude;
    this.longitude = longitude;
    this.mac = mac;
  }

  /**
   * Checks if iBeacon params are valid.
   *
   * @param uuid The uuid param to check.
   * @param major The major param to check.
   * @param minor The minor param to check.
   */
  private void checkParams(final String uuid, final Integer major, final Integer minor)
  {
    // An empty uuid is rejected as well as a null one. Major and minor only need to be non-null;
    // any integer value passes, including a negative one.
    if ((uuid == null) || (uuid.length() == 0))
    {
      throw new IllegalArgumentException("invalid uuid");
    }
    if (major == null)
    {
      throw new IllegalArgumentException("invalid major");
    }
    if (minor == null)
    {
      throw new IllegalArgumentException("invalid minor");
    }
  }

  /**
   * Checks if Eddystone params are valid.
   *
   * @param namespace The namespace to check.
   * @param instance The instance to check.
   */
  private void checkParams(final String namespace, final String instance)
  {
    // Both Eddystone identifiers must be non-null and non-empty.
    if ((namespace == null) || (namespace.length() == 0))
    {
      throw new IllegalArgumentException("invalid namespace");
    }
    if ((instance == null) || (instance.length() == 0))
    {
      throw new IllegalArgumentException("invalid instance");
    }
  }

  /**
   * Gets the dwell time in milliseconds.
   *
   * @param context The current Context.
   *
   * @return The dwell time in milliseconds.
   */
  int getDwellMillis(final Context context)
  {
    // Use the value specified in this object if valid, else use the default
    // value from the settings
    return (dwellMillis > 0)
            ? dwellMillis
            : ProximitySettings.getInstance(context).getDefaultDwellMillis();
  }

  /**
   * Gets the hover time in milliseconds.
   *
   * @param context The current Context.
   *
   * @return The hover time in milliseconds.
   */
  int getHoverMillis(final Context context)
  {
    // Use the value specified in this object if valid, else use the default
    // value from the settings
    return (hoverMillis > 0)
            ? hoverMillis
            : ProximitySettings.getInstance(context).getDefaultHoverMillis();
  }

  /**
   * @return The unique numeric identifier of this beacon.
   */
  public long getId()
  {
    return id;
  }

  /**
   * Gets the instance of an Eddystone beacon, or null for other types of beacon.
   *
   * @return The instance or null.
   *
   * @see #getType()
   */
  public String getInstance()
  {
    return instance;
  }

  /**
   * Gets the latitude of a beacon.
   *
   * @return The latitude or null if not known.
   */
  public Double getLatitude()
  {
    return latitude;
  }

  /**
   * Gets the longitude of a beacon.
   *
   * @return The longitude or null if not known.
   */
  public Double getLongitude()
  {
    return longitude;
  }

  /**
   * @return The MAC address of the device as known to the server.
   */
  public String getMac()
  {
    return mac;
  }

  /**
   * @return The MAC address of the device as scanned by Bluetooth LE.
   */
  public String getMacScanned()
  {
    return macScanned;
  }

  /**
   * Gets the major of a beacon, or null for other types of beacon.
   *
   * @return The major or null.
   *
   * @see #getType()
   */
  public Integer getMajor()
  {
    return major;
  }

  /**
   * Gets the minor of a beacon, or null for other types of beacon.
   *
   * @return The minor or null.
   *
   * @see #getType()
   */
  public Integer getMinor()
  {
    return minor;
  }

  /**
   * @return The human-readable name of the beacon as set on the server.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the namespace of an Eddystone beacon, or null for other types of beacon.
   *
   * @return The namespace or null.
   *
   * @see #getType()
   */
  public String getNamespace()
  {
    return namespace;
  }

  /**
   * Gets the battery level in millivolts if available.
   *
   * @return The battery level in millivolts as retrieved from the beacon, or
   *         null if there is none.
   */
  public Long getTelemetryBatteryMilliVolts()
  {
    return (telemetryData != null && telemetryData.size() > 1)
            ? telemetryData.get(1)
            : null;
  }

  /**
   * Gets the PDU count if available.
   *
   * @return The PDU count retrieved from the beacon, or null if there is none.
   */
  public Long getTelemetryPduCount()
  {
    return (telemetryData != null && telemetryData.size() > 3)
            ? telemetryData.get(3)
            : null;
  }

  /**
   * Returns the raw telemetry TLM values as received by the scanner.
   *
   * @return The raw telemetry values as received. If there are none this
   *         method returns null.
   */
  public List<Long> getTelemetryRawData()
  {
    // Returns the stored list itself, not a copy, or null until setTelemetryData is called.
    return telemetryData;
  }

  /**
   * Gets the temperature if available.
   *
   * @return The temperature retrieved from the beacon, or null if there is
   *         none.
   */
  public Float getTelemetryTemperature()
  {
    // Only the raw long is stored; Beacon.calculateTemperature converts it on every call.
    return (telemetryData != null && telemetryData.size() > 2)
            ? Beacon.calculateTemperature(telemetryData.get(2))
            : null;
  }

  /**
   * Gets the uptime in seconds if available.
   *
   * @return The uptime in seconds as retrieved from the beacon, or null if
   *         there is none.
   */
  public Long getTelemetryUptimeSeconds()
  {
    // Uptime is stored in tenths of a second. Integer division truncates, so 12345 becomes 1234
    // seconds.
    return (telemetryData != null && telemetryData.size() > 4)
            ? (telemetryData.get(4) / 10)
            : null;
  }

  /**
   * Gets the version if available.
   *
   * @return The version retrieved from the beacon, or null if there is none.
   */
  public Long getTelemetryVersion()
  {
    // The raw TLM list is read by position: 0 version, 1 battery millivolts, 2 raw temperature, 3
    // PDU count, 4 uptime. Each getter checks the size first, so a short or null list yields null
    // instead of throwing.
    return (telemetryData != null && telemetryData.size() > 0)
            ? telemetryData.get(0)
            : null;
  }

  /**
   * @return The NearbyInventoryType.
   */
  public NearbyInventoryType getType()
  {
    return type;
  }

  /**
   * Gets the UUID of a beacon, or null for other types of beacon.
   *
   * @return The unique UUID of this beacon, or null.
   *
   * @see #getType()
   */
  public String getUuid()
  {
    return uuid;
  }

  /**
   * Sets the MAC address scanned.
   *
   * @param macScanned A MAC address.
   */
  void setMacScanned(final String macScanned)
  {
    this.macScanned = macScanned;
  }

  /**
   * Sets the telemetry data values.
   *
   * @param telemetryData A list of telemetry data values.
   */
  void setTelemetryData(final List<Long> telemetryData)
  {
    this.telemetryData = telemetryData;
  }

  /**
   * Prints only the identifiers that match the type; telemetry and location are never included.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("BeaconTarget{id=");
    sb.append(id);
    sb.append(", name=");
    sb.append(name);
    switch (type)
    {
      case BEACON:
        sb.append(", uuid=");
        sb.append(uuid);
        sb.append(", major=");
        sb.append(major);
        sb.append(", minor=");
        sb.append(minor);
        break;
      case EDDYSTONE:
        sb.append(", namespace=");
        sb.append(namespace);
        sb.append(", instance=");
        sb.append(instance);
        break;
      default:
        break;
    }
    sb.append(", mac=");
    sb.append(mac);
    sb.append(", macScanned=");
    sb.append(macScanned);
    sb.append("}");
    return sb.toString();
  }
}
