/*
 * Holds rendered export HTML per user, page and hash in a cache named after this class. Entries
 * are read once, because getHtml removes what it returns, and each addHtml first evicts entries
 * older than ten minutes.
 */
package com.norvonex.confluence.plugin.tablefilter.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

public class ExportCache {
    private static final String PAGE_ID = "_PAGE_ID_";
    private static final String BODY_HASH = "_BODY_HASH_";

    private Cache cache;

    public ExportCache(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(this.getClass().getName());
    }

    public String getHtml(String user, String bodyHash, Long pageId) {
        String key = getKey(user, bodyHash, pageId);
        Object entity = cache.get(key);
        // The key is removed even on a miss, so a second read of the same key returns null.
        cache.remove(key);
        return entity == null ? null : ((ExportCacheEntity) entity).getHtml();
    }

    public void addHtml(String user, String bodyHash, Long pageId, String html) {
        removeOldCaches();
        cache.put(getKey(user, bodyHash, pageId), new ExportCacheEntity(html));
    }

    private void removeOldCaches() {
        for (Object key : cache.getKeys()) {
            Object entity = cache.get(key);
            if (entity != null && (entity instanceof ExportCacheEntity)
                    && ((ExportCacheEntity) entity).getDate() < (System.currentTimeMillis() - 10 * 60 * 1000)) {
                cache.remove(key);
            }
        }
    }

    private String getKey(String user, String bodyHash, Long pageId) {
        // For user "u1", page 42 and hash "abc" the key is "u1_PAGE_ID_42_BODY_HASH_abc"; a null
        // part becomes the text "null".
        return user + PAGE_ID + pageId + BODY_HASH + bodyHash;
    }
}
