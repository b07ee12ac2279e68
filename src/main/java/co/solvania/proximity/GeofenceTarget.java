package co.solvania.proximity;

import android.content.Context;

import com.google.android.gms.location.Geofence;

/**
 * Contains details of a single Geofence target.
 */
public class GeofenceTarget
{
  private long   id;
  private String name;
  private double latitude;
  private double longitude;
  private int    radius;
  private int    dwellMillis;

  /**
   * Creates an instance based on data from the {@link NearbyInventory} class.
   *
   * @param inventory The NearbyInventory object.
   */
  public GeofenceTarget(final NearbyInventory inventory)
  {
    // A null latitude, longitude or radius from the inventory reaches checkParams and throws
    // IllegalArgumentException.
    this(inventory.getId(), inventory.getName(), inventory.getLatitude(),
            inventory.getLongitude(), inventory.getRadius(), inventory.getDwellMillis());
  }

  /**
   * Full constructor.
   *
   * @param id The server ID of the Geofence.
   * @param name The name of the Geofence.
   * @param latitude The latitude.
   * @param longitude The longitude.
   * @param radius The radius in meters.
   * @param dwellMillis The dwell threshold in milliseconds. Pass zero to use
   *          the default value from the settings.
   */
  public GeofenceTarget(final long id, final String name, final Double latitude,
                        final Double longitude, final Integer radius, final int dwellMillis)
  {
    // Checks run on the boxed values before assignment, so a null throws IllegalArgumentException
    // instead of a NullPointerException from unboxing into the primitive fields.
    checkParams(latitude, longitude, radius);
    this.id = id;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.dwellMillis = dwellMillis;
  }

  /**
   * Checks the latitude, longitude and radius.
   *
   * @param latitude The latitude to check.
   * @param longitude The longitude to check.
   * @param radius The radius to check.
   */
  private void checkParams(final Double latitude, final Double longitude, final Integer radius)
  {
    // Bounds are inclusive, so latitude 90 and longitude -180 are accepted. The radius must be at
    // least 1 metre.
    if ((latitude == null) || (latitude < -90) || (latitude > 90))
    {
      throw new IllegalArgumentException("invalid latitude: " + latitude);
    }
    if ((longitude == null) || (longitude < -180) || (longitude > 180))
    {
      throw new IllegalArgumentException("invalid longitude: " + longitude);
    }
    if ((radius == null) || (radius <= 0))
    {
      throw new IllegalArgumentException("invalid radius: " + radius);
    }
  }

  /**
   * Return the dwell time in milliseconds for this geofence. If the object does
   * not specify a dwell time then the default value from
   * {@link ProximitySettings} is used instead.
   *
   * @param context The current android Context.
   *
   * @return The dwell time in milliseconds.
   */
  int getDwellMillis(final Context context)
  {
    // Use the value specified in this object if valid, else use the default
    // value from the settings
    return (dwellMillis > 0)
            ? dwellMillis
            : ProximitySettings.getInstance(context).getDefaultGeofenceDwellMillis();
  }

  /**
   * @return The unique numeric identifier of this geofence.
   */
  public long getId()
  {
    return id;
  }

  /**
   * Gets the latitude of the geofence center.
   *
   * @return The latitude as a double.
   */
  public double getLatitude()
  {
    return latitude;
  }

  /**
   * Gets the longitude of the geofence center.
   *
   * @return The longitude as a double.
   */
  public double getLongitude()
  {
    return longitude;
  }

  /**
   * @return The human-readable name of the geofence as set on the server.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the radius of the geofence in meters.
   *
   * @return The radius of the geofence in meters.
   */
  public int getRadius()
  {
    return radius;
  }

  /**
   * Constructs a Geofence object from this instance.
   *
   * @return A Geofence object based on the current instance.
   */
  public Geofence toGeofence(final Context context)
  {
    // The request id is the id as text, e.g. 42 becomes "42", and GeofenceRequester removes
    // geofences by that id. The dwell time is resolved from settings when the Geofence is built.
    // NEVER_EXPIRE keeps the geofence registered until it is removed.
    return new Geofence.Builder()
                   .setRequestId(String.valueOf(id))
                   .setCircularRegion(latitude, longitude, radius)
                   .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                      Geofence.GEOFENCE_TRANSITION_DWELL |
                                      Geofence.GEOFENCE_TRANSITION_EXIT)
                   .setLoiteringDelay(getDwellMillis(context))
                   .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
  }

  @Override
  public String toString()
  {
    return "GeofenceTarget{id=" + id + ", name=" + name +
            ", latitude=" + latitude + ", longitude=" + longitude +
            ", radius=" + radius + "}";
  }
}
