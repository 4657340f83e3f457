/*
 * Decides whether an owner's tasks flag is enabled, treating unknown owners as enabled, and
 * records changes via the tasks DAO. Each read first checks a cache keyed by owner; on a miss the
 * DAO result, or true when there is no row or no value, is cached and returned. A write loads or
 * creates the row, saves the flag and then replaces the cached value, so the next read does not
 * touch the database.
 */
package com.norvonex.confluence.handy.macros.settings.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.norvonex.confluence.handy.macros.settings.HandyTasksSettingsService;
import com.norvonex.confluence.handy.macros.settings.dao.HandyTasksSettingsDao;
import com.norvonex.confluence.handy.macros.settings.dao.activeobjects.HandyTasksSettingsEntity;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DefaultHandyTasksSettingsService implements HandyTasksSettingsService {

    private final HandyTasksSettingsDao handyTasksSettingsDao;
    /**
     * Cache of owner to flag, filled both by reads, including defaults, and by writes.
     */
    private final Cache<String, Boolean> cache;

    public DefaultHandyTasksSettingsService(HandyTasksSettingsDao handyTasksSettingsDao,
                                            CacheManager cacheManager) {
        this.handyTasksSettingsDao = handyTasksSettingsDao;
        // Keyed by the runtime class name, keeping it apart from the header service's cache.
        this.cache = cacheManager.getCache(getClass().getName());
        // Cleared on creation so a new instance starts without values cached by an older one.
        cache.removeAll();
    }

    @Override
    public boolean isEnabled(String owner) {
        return getValueOrTrue(owner);
    }

    @Override
    public void setEnabled(String owner, boolean enabled) {
        setValue(owner, enabled);
    }

    /**
     * Example: reading an owner with no stored row returns true and caches it; setEnabled(owner,
     * false) then replaces the entry, so the next read returns false from cache.
     */
    private boolean getValueOrTrue(String key) {
        if (isCached(key)) {
            return getFromCacheOrTrue(key);
        }

        boolean value = findAndGetOrTrue(key);
        cache.put(key, value);

        return value;
    }
    
    private void setValue(String key, boolean value) {
        HandyTasksSettingsEntity entity = findOrCreateNewEntity(key);
        entity.setEnabled(value);
        // Saving comes before the cache write, so a failed save leaves the cache untouched.
        entity.save();

        cache.put(key, value);
    }

    /**
     * A stored null enabled makes map produce empty, so orElse gives true.
     */
    private boolean findAndGetOrTrue(String key) {
        return find(key)
                .map(HandyTasksSettingsEntity::getEnabled)
                .orElse(true);
    }

    private HandyTasksSettingsEntity findOrCreateNewEntity(String key) {
        return find(key)
                .orElseGet(() -> {
                    final HandyTasksSettingsEntity newEntity = handyTasksSettingsDao.createHandyTasksSettingsEntity();
                    // Setting the owner here lets the row be found by key once setValue saves it.
                    newEntity.setOwner(key);
                    return newEntity;
                });
    }

    private Optional<HandyTasksSettingsEntity> find(String key) {
        return handyTasksSettingsDao.findHandyTasksSettingsEntityByKey(key);
    }

    private boolean isCached(String key) {
        return cache.containsKey(key);
    }

    /**
     * A null from get, such as after an eviction since containsKey, falls back to true.
     */
    private boolean getFromCacheOrTrue(String key) {
        return Optional.ofNullable(cache.get(key))
                .orElse(true);
    }
}
