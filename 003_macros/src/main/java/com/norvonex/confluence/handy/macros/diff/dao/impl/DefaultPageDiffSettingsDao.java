/*
 * Keeps an enabled flag for each owner in PageDiffSettingsEntity rows, with a cache named after
 * this class in front of the database. Reads go to the cache first; on a miss they load the row
 * and cache the result. Writes save the row and then refresh the cache, so later reads skip the
 * database. An owner without a row counts as enabled.
 */
package com.norvonex.confluence.handy.macros.diff.dao.impl;

import static java.lang.Boolean.TRUE;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.norvonex.confluence.handy.macros.diff.dao.PageDiffSettingsDao;
import com.norvonex.confluence.handy.macros.diff.dao.activeobjects.PageDiffSettingsEntity;

import java.util.Optional;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultPageDiffSettingsDao implements PageDiffSettingsDao {

    private final ActiveObjects ao;
    private final Cache<String, Boolean> cache;

    public DefaultPageDiffSettingsDao(final ActiveObjects ao,
                                      final CacheManager cacheManager) {
        this.ao = ao;
        // The cache key is the owner string, the same value matched in the OWNER column.
        this.cache = cacheManager.getCache(getClass().getName());
    }

    @Override
    public boolean isEnabled(final String owner) {
        return getValueOrTrue(owner);
    }

    @Override
    public void setEnabled(final String owner, final boolean enabled) {
        setValue(owner, enabled);
    }

    public boolean getValueOrTrue(final String key) {
        if (isCached(key)) {
            // A null from the cache, e.g. when the entry is gone after the containsKey check,
            // still yields true.
            return getFromCacheOrTrue(key);
        }
        boolean value = findAndGetOrTrue(key);
        cache.put(key, value);
        return value;
    }

    public void setValue(final String key, final boolean value) {
        PageDiffSettingsEntity entity = findOrCreateNewEntity(key);
        entity.setEnabled(value);
        entity.save();
        // Updating the cache after saving keeps reads in line with the stored value without a
        // database lookup.
        cache.put(key, value);
    }

    private boolean findAndGetOrTrue(final String key) {
        // A row whose enabled value is null maps to an empty Optional and so reads as true.
        return find(key)
                .map(PageDiffSettingsEntity::getEnabled)
                .orElse(TRUE);
    }

    private PageDiffSettingsEntity findOrCreateNewEntity(final String key) {
        return find(key).orElseGet(() -> {
            PageDiffSettingsEntity newEntity = ao.create(PageDiffSettingsEntity.class);
            newEntity.setOwner(key);
            return newEntity;
        });
    }

    private Optional<PageDiffSettingsEntity> find(final String key) {
        Query query = Query.select().where("OWNER = ?", key).limit(1);
        PageDiffSettingsEntity[] result = ao.find(PageDiffSettingsEntity.class, query);
        return result.length == 0 ? Optional.empty() : Optional.of(result[0]);
    }

    private boolean isCached(final String key) {
        return cache.containsKey(key);
    }

    private boolean getFromCacheOrTrue(final String key) {
        return Optional.ofNullable(cache.get(key)).orElse(TRUE);
    }
}
