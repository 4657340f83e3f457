/*
 * Holds one value for a fixed time after it is set, 30000 ms by default. Once that time has
 * passed, getObject returns null.
 */
package com.norvonex.confluence.extra.cipe.config.license;

/**
 * Uses Time-To-Live technique to remember elements
 * @param <T> Class of stored object
 */
public class TTLElementCache<T> {

    private long timestamp = 0L;
    private T object = null;
    private long ttl = 30000L;

    public TTLElementCache() {
    }

    public TTLElementCache(long ttl) {
        this.ttl = ttl;
    }

    public T getObject() {
        if (System.currentTimeMillis() <= timestamp)
            return object;
        else
            return null;
    }

    public void setObject(T object) {
        this.object = object;
        // Set at 1000 ms with the default ttl, the value is returned up to and including 31000 ms.
        timestamp = System.currentTimeMillis() + ttl;
    }
}
