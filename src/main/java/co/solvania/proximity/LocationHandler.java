package co.solvania.proximity;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Gets location updates from the fused location provider of Google Play
 * Services and passes them on to a listener.
 */
class LocationHandler implements GoogleApiClient.ConnectionCallbacks,
                                 GoogleApiClient.OnConnectionFailedListener,
                                 LocationListener
{
  /**
   * The location listener callback gets called by this class when the device
   * location is updated.
   */
  private LocationChangeListener callback;

  /**
   * Google Play client used to control services from the Google APIs.
   */
  private GoogleApiClient    googleApiClient;

  /**
   * The current context.
   */
  private Context            context;

  /**
   * A connection listener that only receives the most recent {@link ConnectionListener}.
   */
  private ConnectionListener listener;

  /**
   * Flag that is set while a one-off balanced power request is in progress.
   * When a location arrives while this is set, updates revert to the no power
   * request.
   */
  private boolean            balancedPending;

  /**
   * Creates the Google API client used for location requests.
   *
   * @param callback This callback is called when the location changes.
   * @param context The Android context for the method.
   */
  public LocationHandler(final Context context, final LocationChangeListener callback)
  {
    this.context = context;
    this.callback = callback;

    // One client is built per handler and reused for every connect and disconnect.
    googleApiClient = new GoogleApiClient.Builder(context)
                          .addApi(LocationServices.API)
                          .addConnectionCallbacks(this)
                          .addOnConnectionFailedListener(this)
                          .build();
  }

  /**
   * Starts the location updates using a no power request, so that only
   * locations obtained for other apps are received. The interval and smallest
   * interval are set to ensure that the location is not fetched too often.
   */
  private void requestNoPower()
  {
    // Stop receiving updates using the currently registered listener
    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    // With balancedPending false, the next location does not trigger another switch of request.
    balancedPending = false;
    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
    // 60 * 1000L is 60000 ms, one minute, for both values set here.
    locationRequest.setInterval(60 * 1000L);
    locationRequest.setFastestInterval(60 * 1000L);
    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
  }

  /**
   * Starts the location updates using a balanced power request. The interval
   * and smallest interval are set to ensure that the location is not fetched
   * too often.
   */
  private void requestBalanced()
  {
    // Stop receiving updates using the currently registered listener
    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    // Set before registering, so the first location delivered after this call switches back to the
    // no-power request.
    balancedPending = true;
    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    locationRequest.setInterval(60 * 1000L);
    locationRequest.setFastestInterval(60 * 1000L);
    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
  }

  /**
   * Gets the main service started.
   */
  private void startService() {
    ServiceController.start(context);
  }

  /**
   * Call this method to stop all intents from being sent in response to
   * location updates.
   */
  public void disconnect()
  {
    // While still connecting there are no updates to remove yet: the connect is cancelled so that
    // onConnected does not start updates and the service after all.
    if (googleApiClient.isConnected())
    {
      Logger.debug("LocationHandler - disconnect");
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
      ServiceController.stop(context);
      googleApiClient.disconnect();
    }
    else if (googleApiClient.isConnecting())
    {
      Logger.debug("LocationHandler - disconnect while connecting");
      ServiceController.stop(context);
      googleApiClient.disconnect();
    }
    else
    {
      Logger.debug("LocationHandler - disconnect ignored - not connected!?");
    }
  }

  /**
   * Connects the Location Handler to the Google Play Services API so that
   * requests for locations can be sent.
   *
   * @param connectionListener A listener that will receive a callback indicating
   *          that the Location Handler is connected.
   */
  public void connect(final ConnectionListener connectionListener)
  {
    // The listener is stored before the checks. When the connect is skipped it stays pending and
    // fires on a later onConnected. With the permission missing it is not called here.
    this.listener = connectionListener;
    // Do not attempt to reconnect if we're already connected or trying to
    // connect.
    if (!googleApiClient.isConnected() && !googleApiClient.isConnecting())
    {
      // Stop immediately if we don't have permission
      if (ProximityUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
      {
        // Connect to Google Play Services
        Logger.debug("LocationHandler - connect");
        googleApiClient.connect();
      }
      else
      {
        Logger.warn("Failed to use LocationServices API. Missing " + Manifest.permission.ACCESS_FINE_LOCATION);
      }
    }
    else
    {
      Logger.debug("LocationHandler - connect ignored - already connected or connecting !?");
    }
  }

  /**
   * Gets the last known location as a synchronous call.
   *
   * @return The last available location or null if no location is available
   *         at present, the permission is missing or the client is not
   *         connected.
   */
  public Location getLastLocation()
  {
    if (ProximityUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
    {
      // Get the last location from the fused location provider
      if (googleApiClient.isConnected())
      {
        // May still return null when the provider has no location yet.
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
      }
      else
      {
        Logger.warn("Failed to get last location. LocationHandler not connected!?");
      }
    }
    else
    {
      Logger.warn("Failed to get last location. Missing " + Manifest.permission.ACCESS_FINE_LOCATION);
    }
    return null;
  }

  /**
   * Requests a one-off balanced power location update if the client is
   * connected.
   */
  public void refreshLocation()
  {
    if (!googleApiClient.isConnected())
    {
      return;
    }
    Logger.debug("LocationHandler - request location update");
    // Replaces the current request. onLocationChanged reverts to the no-power request on the next
    // location.
    requestBalanced();
  }

  /**
   * Indicates that the client connected to Google Services successfully.
   *
   * @param bundle Additional information.
   */
  @Override
  public void onConnected(final Bundle bundle)
  {
    Logger.debug("LocationHandler - connected");
    // Start with the no power request
    requestNoPower();
    // The service is started on every connect and again on every non-null location.
    startService();
    if (listener != null)
    {
      listener.onLocationHandlerConnected();
      // The listener fires once and is cleared, so a later reconnect does not call it again.
      listener = null;
    }
  }

  /**
   * Called if connection to Google Play Services fails. The error code is
   * logged.
   *
   * @param result The result object containing an error code.
   */
  @Override
  public void onConnectionFailed(final ConnectionResult result)
  {
    Logger.warn("LocationHandler - connection error, code: " + result.getErrorCode());
  }

  /**
   * Called if connection to Google Play Services is suspended. The cause code
   * is logged.
   *
   * @param cause The cause code.
   */
  @Override
  public void onConnectionSuspended(final int cause)
  {
    Logger.debug("LocationHandler - connection suspended, cause: " + cause);
  }

  /**
   * Passes the new location on to the callback.
   *
   * @param location The new location. Calling this method with a null location
   *          has no effect.
   */
  @Override
  public void onLocationChanged(final Location location)
  {
    if (location != null)
    {
      Logger.debug("LocationHandler - location changed to " + location);
      // The callback receives the location before the request is switched back.
      callback.onLocationChanged(location);
      // If the current request was the one-off balanced power one then
      // return to the no power request
      if (balancedPending)
      {
        ProximityUtils.showDebugMessage(context, "location FORCE UPDATE");
        requestNoPower();
      }
      startService();
    }
  }

  /**
   * Used to let calling classes know that the Google Services API is connected.
   */
  public interface ConnectionListener
  {
    /**
     * Called to indicate that the Location Handler connected to Google Play
     * Services successfully.
     */
    void onLocationHandlerConnected();
  }
}
