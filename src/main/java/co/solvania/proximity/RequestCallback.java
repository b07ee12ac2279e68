/*
 * Generic callback: onSuccess receives the typed response, onFailed the error.
 */
package co.solvania.proximity;

/**
 * Receives the outcome of an asynchronous request.
 */
interface RequestCallback<T> {

    void onSuccess(T response);

    void onFailed(Throwable exception);
}
