/*
 * Keeps a single progress value under one fixed key in a cache named after this class, so get, set
 * and remove all act on that one entry; get returns null until set is called.
 */
package com.norvonex.confluence.plugin.tablefilter.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

public class CleanerCache {
    private static final String KEY = "cleaner";

    private Cache cache;

    public CleanerCache(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(this.getClass().getName());
    }

    public CleanerCacheEntity get() {
        Object value = cache.get(KEY);
        return value == null ? null : (CleanerCacheEntity) value;
    }

    public void set(Integer progress) {
        cache.put(KEY, new CleanerCacheEntity(progress));
    }

    public void remove() {
        cache.remove(KEY);
    }
}
