/*
 * Reports whether a GeofenceRequester operation, identified by its request type, succeeded or
 * failed with an exception.
 */
package co.solvania.proximity;

/**
 * Receives the outcome of a {@link GeofenceRequester} operation.
 */
interface GeofenceRequestCallback {

    void onRequestSuccess(GeofenceRequester.RequestType requestType);

    void onRequestFailed(GeofenceRequester.RequestType requestType, Exception exception);
}
