// Stand-in for the Atlassian cache API: a named cache.
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    String getName();

    V get(K key);

    void put(K key, V value);

    boolean containsKey(K key);

    void remove(K key);

    void removeAll();

    Collection<K> getKeys();
}
