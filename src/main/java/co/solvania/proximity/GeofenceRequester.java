package co.solvania.proximity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles adding and removing geofences.
 *
 * Only one operation can be in progress at a time.
 */
class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks,
                                   GoogleApiClient.OnConnectionFailedListener,
                                   ResultCallback
{
  /**
   * The type of request operation currently in progress.
   */
  public enum RequestType { ADD_LIST, REMOVE_LIST, REMOVE_ALL };

  private Context            context;
  private GoogleApiClient    googleApiClient  = null;
  private List<Geofence>     geofences        = null;
  private GeofenceRequestCallback callback  = null;
  private RequestType        requestType;
  /**
   * Guards the one-operation rule. It is set when a request starts and cleared only in resetState
   * and onConnectionFailed.
   */
  private boolean            inProgress       = false;

  /**
   * Gets the current Google API client instance.
   *
   * @return The current Google API client instance.
   */
  private GoogleApiClient getApiClient()
  {
    // Built lazily. resetState and onConnectionFailed null the field, so each request gets a fresh
    // client.
    if (googleApiClient == null)
    {
      googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
    }
    return googleApiClient;
  }

  /**
   * Connects the client.
   */
  private void connectClient()
  {
    getApiClient().connect();
  }

  /**
   * Creates a new instance attached to the passed Context.
   *
   * @param context The Context this instance is attached to.
   */
  public GeofenceRequester(final Context context)
  {
    this.context = context;
  }

  /**
   * Executes a geofence request operation.
   */
  private void executeRequest()
  {
    // Runs from onConnected, so googleApiClient is the client built by connectClient for this
    // request.
    PendingResult<Status> pendingResult = null;
    switch (requestType)
    {
      case ADD_LIST:
        // INITIAL_TRIGGER_ENTER fires an enter transition at once for geofences the device is
        // already inside.
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                                                  .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                                                  .addGeofences(geofences)
                                                  .build();
        // The same pending intent is rebuilt for REMOVE_ALL and in resetState, so all three refer
        // to the same registration.
        PendingIntent pendingIntent = ProximityUtils.getPendingIntent(context);
        pendingResult = LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent);
        break;
      case REMOVE_LIST:
        // Removal is by request id. GeofenceTarget uses its numeric id as text, so these ids must
        // match the ones added.
        List<String> geofencesToRemove = new ArrayList<String>(geofences.size());
        for (Geofence geofence : geofences)
        {
          geofencesToRemove.add(geofence.getRequestId());
        }
        pendingResult = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencesToRemove);
        break;
      case REMOVE_ALL:
        pendingIntent = ProximityUtils.getPendingIntent(context);
        pendingResult = LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
        break;
      default:
        return;
    }
    // Handle the result
    pendingResult.setResultCallback(this);
  }

  /**
   * Resets a request operation to the initial state.
   */
  private void resetState()
  {
    getApiClient().disconnect();
    inProgress = false;
    googleApiClient = null;
    // If we finished a "Remove all" operation then we must also cancel the
    // known pending intent. This is the same method that was used to create
    // it, so the two will match. This only needs to be done for this type of
    // operation.
    if (requestType == RequestType.REMOVE_ALL)
    {
      PendingIntent pendingIntent = ProximityUtils.getPendingIntent(context);
      pendingIntent.cancel();
    }
  }

  /**
   * Removes all geofences from the device.
   *
   * @param callback A callback instance that will receive the operation result.
   */
  public void removeAllGeofences(final GeofenceRequestCallback callback)
  {
    if (!inProgress)
    {
      // State is set before connecting because executeRequest later reads requestType and
      // geofences.
      inProgress = true;
      requestType = RequestType.REMOVE_ALL;
      geofences = null;
      this.callback = callback;
      connectClient();
    }
    else
    {
      // A refused request leaves the running request's state and callback untouched.
      callback.onRequestFailed(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
    }
  }

  /**
   * Handles the result of a geofencing operation.
   *
   * @param result The result of the current operation.
   */
  public void handleResult(final Status result)
  {
    if (result.isSuccess())
    {
      if (callback != null)
      {
        callback.onRequestSuccess(requestType);
        // The callback is cleared after use so each request reports exactly once.
        callback = null;
      }
    }
    else
    {
      if (callback != null)
      {
        callback.onRequestFailed(requestType, new IllegalStateException("request operation failed with code: " + result.getStatusCode()));
        callback = null;
      }
    }
    // Reset runs on success and on failure alike, so the next request can start.
    resetState();
  }

  /**
   * Adds the geofences specified in the passed list. The method does not
   * validate that the geofences specified are complete and are in a rational
   * area.
   *
   * @param geofences A list of geofences to add to the device.
   * @param callback A callback instance that will receive the operation result.
   */
  public void addGeofences(final List<Geofence> geofences, final GeofenceRequestCallback callback)
  {
    // Carry out basic validation
    RequestType requestType = null;
    RuntimeException exception = null;
    // Invalid input and a missing permission are reported through the callback and leave
    // inProgress unchanged.
    if (geofences == null || geofences.size() == 0)
    {
      requestType = RequestType.ADD_LIST;
      exception = new IllegalArgumentException("list of geofences is empty");
    }
    // Only continue if the location permission is available
    else if (ProximityUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
    {
      // Only allow one operation at a time
      if (!inProgress)
      {
        inProgress = true;
        this.requestType = RequestType.ADD_LIST;
        this.geofences = geofences;
        this.callback = callback;
        connectClient();
        return;
      }
      else
      {
        callback.onRequestFailed(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
        return;
      }
    }
    else
    {
      Logger.warn("Failed to use LocationServices API. Missing " + Manifest.permission.ACCESS_FINE_LOCATION);
      requestType = RequestType.ADD_LIST;
      exception = new SecurityException("Geofence usage requires ACCESS_FINE_LOCATION permission");
    }
    // If we got here it means there is something wrong with the call to this method.
    callback.onRequestFailed(requestType, exception);
  }

  /**
   * Indicates that the client connected to Google Services successfully.
   *
   * @param bundle Additional information.
   */
  @Override
  public void onConnected(Bundle bundle)
  {
    executeRequest();
  }

  /**
   * Called if connection to Google Play Services fails. The callback, if
   * any, is notified of the failure.
   *
   * @param connectionResult The result object containing an error code.
   */
  @Override
  public void onConnectionFailed(final ConnectionResult connectionResult)
  {
    // Force the state to not be in progress. If we got here we definitely
    // couldn't modify the geofences.
    inProgress = false;
    // Dropping the client here means the next request builds a new one.
    googleApiClient = null;
    if (callback != null)
    {
      callback.onRequestFailed(requestType, new IllegalStateException("request operation failed"));
      callback = null;
    }
  }

  /**
   * Called if connection to Google Play Services is suspended. Nothing is
   * done here.
   *
   * @param cause The cause code.
   */
  @Override
  public void onConnectionSuspended(final int cause)
  {
  }

  /**
   * Handles the result of a request operation.
   *
   * @param result The result of the operation.
   */
  @Override
  public void onResult(Result result)
  {
    handleResult((Status)result);
  }
}
