/*
 * Returned from the service's onBind, so a client bound in the same process can call getService
 * and use the service object directly.
 */
package co.solvania.proximity;

import android.os.Binder;

/**
 * The binder that {@link ProximityService#onBind} returns, giving local clients the service.
 */
public class ProximityServiceBinder extends Binder {

    private final ProximityService service;

    ProximityServiceBinder(ProximityService service) {
        this.service = service;
    }

    public ProximityService getService() {
        return service;
    }
}
