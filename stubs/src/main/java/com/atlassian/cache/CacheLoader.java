// Stand-in for the Atlassian cache API: loads a missing value of a cache.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
