/*
 * Holds a single value. getObject returns it only until ttl milliseconds after the last setObject
 * and returns null after that; the default ttl is 30 seconds.
 */
package com.norvonex.lib.license;

public class TTLElementCache<T> {

    // expiry time of the cached element
    private long timestamp = 0;

    // element in cache
    private T object = null;

    private long ttl = 30 * 1000;

    public TTLElementCache(){};

    public TTLElementCache(long ttl) {
        this.ttl = ttl;
    }

    public T getObject() {
        // A fresh instance returns null because timestamp starts at 0, and a stored null also
        // reads as a miss.
        if (System.currentTimeMillis() <= timestamp) return object;
        return null;
    }

    public void setObject(T object) {
        this.object = object;
        this.timestamp = System.currentTimeMillis() + ttl;
    }
}
