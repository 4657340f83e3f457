// Stand-in for the Atlassian cache API: one cached value.
package com.atlassian.cache;

public interface CachedReference<V> {
    V get();

    void reset();
}
