/*
 * Keeps one shared set of page ids in an Atlassian cache under the single key "pages". The add
 * method and both remove methods read the set, change it and put it back under this object's lock,
 * while get reads it without the lock. The whole set expires five minutes after its last write, so
 * every add or remove restarts the timer.
 */
package com.norvonex.confluence.handy.macros.macro.status.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class PageReindexationCacheManager {
    private static final String KEY = "pages";

    private final Cache<String, Set<Long>> cache;

    public PageReindexationCacheManager(CacheManager cacheManager) {
        // The cache is named after this class and has no loader, so a miss returns null instead of
        // loading a value.
        this.cache = cacheManager.getCache(getClass().getName(), null,
                new CacheSettingsBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build()
        );
    }

    public synchronized void add(long pageId) {
        Set<Long> ids = cache.get(KEY);

        if (ids == null)
            ids = new HashSet<>();

        ids.add(pageId);
        // Putting the changed set back stores the change in the cache and restarts the five-minute
        // expiry.
        cache.put(KEY, ids);
    }

    public synchronized void remove(Set<Long> pageIdsToRemove) {
        Set<Long> ids = cache.get(KEY);

        // With no stored set there is nothing to remove, so no empty set is created.
        if (ids != null) {
            ids.removeAll(pageIdsToRemove);
            cache.put(KEY, ids);
        }
    }

    public synchronized void remove(long pageId) {
        Set<Long> ids = cache.get(KEY);

        if (ids != null) {
            ids.remove(pageId);
            cache.put(KEY, ids);
        }
    }

    /**
     * Returns null when no id has been added or the set has expired.
     */
    public Set<Long> get() {
        return cache.get(KEY);
    }
}
