package com.norvonex.confluence.talk.workbox.optional;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

/**
 * A service another bundle may or may not offer.
 */
public abstract class OptionalService<T> {
    private final Class<T> serviceType;

    protected OptionalService(Class<T> serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * The service, or null when no bundle offers it.
     */
    protected T getService() {
        // Any runtime failure of the import counts as the service being absent, so every caller
        // must handle null.
        try {
            return OsgiServices.importOsgiService(serviceType);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
