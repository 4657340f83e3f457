/*
 * Keeps the highest reply count seen per talk id in a named shared cache, and reads 0 for an
 * unknown id.
 */
package com.norvonex.confluence.talk.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import org.springframework.stereotype.Component;

@Component
public class RealTimeUpdateCache {

    private Cache cache;

    public RealTimeUpdateCache(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(this.getClass().getName());
    }

    public Integer get(String talkId) {
        Object o = cache.get(talkId);
        return o == null ? 0 : (Integer) o;
    }

    public void set(String talkId, Integer replies) {
        // Counts only grow: with 5 stored, set(id, 3) keeps 5 and set(id, 8) stores 8.
        cache.put(talkId, Math.max(replies, get(talkId)));
    }
}
