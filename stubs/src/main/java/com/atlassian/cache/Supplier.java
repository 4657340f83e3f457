// Stand-in for the Atlassian cache API: supplies the value of a cached reference.
package com.atlassian.cache;

public interface Supplier<V> {
    V get();
}
