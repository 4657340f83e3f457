/*
 * Keeps one set of page ids under a single key in a shared cache whose entry expires five minutes
 * after its last write. The add and remove methods are synchronized read-modify-write steps that
 * put the set back, so each change also restarts the expiry.
 */
package com.norvonex.confluence.talk.cache;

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

    private Cache<String, Set<Long>> cache;

    public PageReindexationCacheManager(CacheManager cacheManager) {
        // With a null loader, a missing key reads as null instead of being computed.
        this.cache = cacheManager.getCache(this.getClass().getName(), null,
                new CacheSettingsBuilder()
                        .expireAfterWrite(5, TimeUnit.MINUTES)
                        .build());
    }

    /**
     * Read-modify-write under the instance lock, so concurrent calls cannot overwrite each other's
     * addition. The set is put back so the cache stores the change.
     */
    public synchronized void add(long id) {
        Set<Long> ids = cache.get(KEY);
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(id);
        cache.put(KEY, ids);
    }

    public synchronized void remove(Set<Long> idsToRemove) {
        Set<Long> ids = cache.get(KEY);
        if (ids != null) {
            ids.removeAll(idsToRemove);
            cache.put(KEY, ids);
        }
    }

    public synchronized void remove(long id) {
        Set<Long> ids = cache.get(KEY);
        if (ids != null) {
            ids.remove(id);
            cache.put(KEY, ids);
        }
    }

    /**
     * Not synchronized; returns null when nothing has been added or the entry has expired.
     */
    public Set<Long> get() {
        return cache.get(KEY);
    }

}
