package co.solvania.proximity;

/**
 * Enumerated event type for proximity events.
 *
 * The first digit of each value is the scanner type (1 = iBeacon,
 * 2 = Geofence, 3 = WIFI, 6 = Eddystone) and the second digit is the
 * process (enter = 1, hover = 2, dwell = 3, exit = 4 for beacons).
 */
public enum EventType
{
  /**
   * An invalid event type.
   */
  UNKNOWN(0),
  /**
   * Bluetooth beacon enter event type.
   */
  BLE_ENTER(11),
  /**
   * Bluetooth beacon hover event type.
   */
  BLE_HOVER(12),
  /**
   * Bluetooth beacon dwell event type.
   */
  BLE_DWELL(13),
  /**
   * Bluetooth beacon exit event type.
   */
  BLE_EXIT(14),
  /**
   * Geofence enter event type.
   */
  GEOFENCE_ENTER(21),
  /**
   * Geofence dwell event type.
   */
  GEOFENCE_DWELL(22),
  /**
   * Geofence exit event type.
   */
  GEOFENCE_EXIT(23),
  /**
   * WIFI beacon enter event type.
   */
  WIFI_ENTER(31),
  /**
   * WIFI beacon dwell event type.
   */
  WIFI_DWELL(32),
  /**
   * WIFI beacon exit event type.
   */
  WIFI_EXIT(33),
  /**
   * WIFI connect event type.
   */
  WIFI_CONNECT(34),
  /**
   * WIFI disconnect event type.
   */
  WIFI_DISCONNECT(35),
  /**
   * Eddystone enter event type.
   */
  EDY_ENTER(61),
  /**
   * Eddystone hover event type.
   */
  EDY_HOVER(62),
  /**
   * Eddystone dwell event type.
   */
  EDY_DWELL(63),
  /**
   * Eddystone exit event type.
   */
  EDY_EXIT(64);

  /**
   * The value that the server uses to identify each type.
   */
  int value;

  /**
   * Enum constructor
   *
   * @param value The value corresponding to the server-defined value for
   *          this type.
   */
  EventType(final int value)
  {
    this.value = value;
  }

  /**
   * Use this method to get the EventType with the server ID. If the ID is
   * not from a known EventType, it returns EventType.UNKNOWN.
   *
   * @param value The server ID for the EventType.
   *
   * @return The EventType with the requested server value or EventType.UNKNOWN.
   */
  public static EventType fromValue(final int value)
  {
    // This is a linear scan where the first match wins, so values must stay unique. A value of 0
    // maps to UNKNOWN through its own entry.
    for (EventType eventType : EventType.values())
    {
      if (eventType.getValue() == value)
      {
        return eventType;
      }
    }
    // Any unlisted value, including a negative one, returns UNKNOWN rather than null, so callers
    // need no null check.
    return UNKNOWN;
  }

  /**
   * Get the server ID for the current event type.
   *
   * @return The server ID for the current event type.
   */
  public int getValue()
  {
    return value;
  }
}
