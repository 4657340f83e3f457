/*
 * Queues pending status changes per page in an Atlassian cache. Each page id holds a list of
 * changes, and each change is a map from the MACRO_ID, STATUS_NAME and USER_KEY constants to
 * string values. Entries expire an hour after their last write, and at most 10,000 pages are kept.
 * The add method appends under a lock, remove takes one change out and drops the page once its
 * list is empty, and getKeys, get and contains read the queue.
 */
package com.norvonex.confluence.handy.macros.macro.status.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class StatusMacroUpdateCacheManager {

    private final Cache<Long, List<Map<Integer, String>>> cache;
    /**
     * These constants are keys inside each change map, not list positions.
     */
    public static final int MACRO_ID = 0;
    public static final int STATUS_NAME = 1;
    public static final int USER_KEY = 2;

    public StatusMacroUpdateCacheManager(CacheManager cacheManager) {
        this.cache = cacheManager.getCache("Handy Macro Lazy Update", null, new CacheSettingsBuilder()
                .expireAfterWrite(1, TimeUnit.HOURS)
                .maxEntries(10_000)
                .build()
        );
    }

    public void add(long pageId, int macroId, String statusName) {
        // The user comes from the current request thread, so add must run where a user is
        // authenticated; that user's key is stored with the change.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // For example, add(42, 7, "Done") appends {0="7", 1="Done", 2=user key} to the list for
        // page 42.
        Map<Integer, String> change = new HashMap<>();
        change.put(MACRO_ID, String.valueOf(macroId));
        change.put(STATUS_NAME, statusName);
        change.put(USER_KEY, user.getKey().getStringValue());

        // The read, append and put run as one step under this object's lock, so two concurrent
        // adds to one page don't lose a change.
        synchronized (this) {
            List<Map<Integer, String>> changes = cache.get(pageId);
            if (changes == null) {
                changes = new ArrayList<>();
            }

            changes.add(change);
            cache.put(pageId, changes);
        }
    }

    public void remove(long pageId, Map<Integer, String> change) {
        if (cache.containsKey(pageId)) {
            List<Map<Integer, String>> changes = cache.get(pageId);
            // List.remove compares maps by equals, so only the first change matching all three
            // values is taken out and any duplicate stays.
            changes.remove(change);

            // Dropping the empty list keeps getKeys limited to pages that still have pending
            // changes.
            if (changes.isEmpty()) {
                cache.remove(pageId);
            } else {
                cache.put(pageId, changes);
            }
        }
    }

    public Collection<Long> getKeys() {
        return cache.getKeys();
    }

    public List<Map<Integer, String>> get(Long pageId) {
        return cache.get(pageId);
    }

    public boolean contains(long pageId) {
        return cache.containsKey(pageId);
    }
}
