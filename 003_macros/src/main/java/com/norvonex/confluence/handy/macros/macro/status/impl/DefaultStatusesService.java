/*
 * Keeps two caches of JSON strings, one for statuses and one for status sets, keyed by id, in step
 * with writes made through the status and status-set managers. Reads check the cache first and
 * fill it from the database on a miss. Each create, update, rename or clone writes the fresh
 * serialized DTO back, and each removal evicts the matching keys. Values go through
 * StatusCacheEntry and StatusSetCacheEntry with the shared JsonSerializer, so the entry classes
 * define what survives a round trip.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetService;
import com.norvonex.confluence.handy.macros.macro.status.StatusesService;
import com.norvonex.confluence.handy.macros.macro.status.cache.entry.StatusCacheEntry;
import com.norvonex.confluence.handy.macros.macro.status.cache.entry.StatusSetCacheEntry;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.util.JsonSerializer;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DefaultStatusesService implements StatusesService {

    private final StatusManager statusManager;
    private final StatusSetManager statusSetManager;
    private final StatusSetService statusSetService;
    private final TransactionTemplate transactionTemplate;
    private final JsonSerializer jsonSerializer;
    /**
     * Values are JSON produced from StatusCacheEntry, not StatusDto objects, and the cache is
     * named after that entry class.
     */
    private final Cache<Integer, String> statusCache;
    private final Cache<Integer, String> statusSetCache;

    public DefaultStatusesService(StatusManager statusManager,
                                  StatusSetManager statusSetManager,
                                  StatusSetService statusSetService,
                                  TransactionTemplate transactionTemplate,
                                  JsonSerializer jsonSerializer,
                                  CacheManager cacheManager) {
        this.statusManager = statusManager;
        this.statusSetManager = statusSetManager;
        this.statusSetService = statusSetService;
        this.transactionTemplate = transactionTemplate;
        this.jsonSerializer = jsonSerializer;

        // Both caches are emptied whenever this component is constructed, so entries written by an
        // earlier instance are not served.
        statusCache = cacheManager.getCache(StatusCacheEntry.class.getName());
        statusSetCache = cacheManager.getCache(StatusSetCacheEntry.class.getName());
        statusCache.removeAll();
        statusSetCache.removeAll();
    }

    @Override
    public Optional<StatusDto> getStatusFromCacheOrDB(int statusId) {
        // A key present with a null value yields empty rather than a database lookup. Only found
        // statuses are cached, so an unknown id hits the database on every call.
        if (statusCache.containsKey(statusId)) {
            return Optional.ofNullable(statusCache.get(statusId))
                    .map(this::deserializeStatus);
        } else {
            Optional<StatusDto> statusOptional = statusManager.getStatus(statusId);
            statusOptional.ifPresent(status -> statusCache.put(statusId, serializeStatus(status)));
            return statusOptional;
        }
    }

    @Override
    public StatusSetDto createStatusSetAndRefreshCache(String name, String owner) {
        StatusSetDto statusSet = statusSetManager.createStatusSet(name, owner);
        // The new set is cached immediately, so the next read by id needs no database call.
        statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet));
        return statusSet;
    }

    @Override
    public Optional<StatusSetDto> cloneStatusSetAsPersonalAndRefreshCache(int statusSetId, String confluenceUserKey) {
        // The cache is written after the copy's transaction has returned, and only when the source
        // set existed.
        return statusSetService.copyStatusSetForUser(statusSetId, confluenceUserKey)
                .map(statusSet -> {
                    statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet));
                    return statusSet;
                });
    }

    @Override
    public void removeStatusSetAndRefreshCache(int statusSetId) {
        transactionTemplate.execute(() -> {
            // Status ids are read before the statuses are deleted, since afterwards they can no
            // longer be looked up to evict their cache entries.
            List<Integer> statusIds = getStatusIdsBySetId(statusSetId);
            // Statuses are removed before their set, and the whole sequence, cache evictions
            // included, runs inside the transaction callback.
            statusManager.removeStatusesBySetId(statusSetId);
            statusIds.forEach(statusCache::remove);
            statusSetManager.removeStatusSetById(statusSetId);
            statusSetCache.remove(statusSetId);
            return null;
        });
    }

    @Override
    public void renameStatusSetAndRefreshCache(int statusSetId, String newName) {
        // The cache is refreshed only when the manager finds the set; for an unknown id neither
        // the database nor the cache changes.
        statusSetManager.renameStatusSet(statusSetId, newName)
                .ifPresent(statusSet -> statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet)));
    }

    @Override
    public void changeStatusSetViewTypeAndRefreshCache(int statusSetId, int viewType, @Nullable Integer width) {
        statusSetManager.updateStatusSetViewType(statusSetId, viewType, width)
                .ifPresent(statusSet -> statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet)));
    }

    @Override
    public void changeStatusSetWidthAndRefreshCache(int statusSetId, int width) {
        statusSetManager.updateStatusSetWidth(statusSetId, width)
                .ifPresent(statusSet -> statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet)));
    }

    @Override
    public StatusDto createStatusAndRefreshCache(int statusSetId,
                                                 String name,
                                                 String backgroundColor,
                                                 String textColor) {
        StatusDto status = statusManager.createStatus(statusSetId, name, backgroundColor, textColor);
        statusCache.put(status.getId(), serializeStatus(status));
        return status;
    }

    @Override
    public void removeStatusAndRefreshCache(int statusId) {
        // Eviction follows the database removal, so a removal that throws leaves the cached status
        // in place.
        statusManager.removeStatus(statusId);
        statusCache.remove(statusId);
    }

    @Override
    public void updateStatusAndRefreshCache(int statusId, String name, String backgroundColor, String textColor) {
        // The cache is rewritten only when the manager returns the updated status.
        statusManager.updateStatus(statusId, name, backgroundColor, textColor)
                .ifPresent(status -> statusCache.put(status.getId(), serializeStatus(status)));
    }

    @Override
    public Optional<StatusSetDto> getStatusSetFromCacheOrDB(int statusSetId) {
        if (statusSetCache.containsKey(statusSetId)) {
            return Optional.ofNullable(statusSetCache.get(statusSetId))
                    .map(this::deserializeStatusSet);
        } else {
            // On a miss the set is loaded and cached; an unknown id caches nothing.
            return statusSetManager.getStatusSetById(statusSetId)
                    .map(statusSet -> {
                        statusSetCache.put(statusSet.getId(), serializeStatusSet(statusSet));
                        return statusSet;
                    });
        }
    }

    @Override
    public int getCachedStatusSetWidthOrDefault(int statusSetId) {
        // Same fallback of 88 as the manager's width lookup, but read through the cache.
        return getStatusSetFromCacheOrDB(statusSetId)
                .map(StatusSetDto::getWidthOrDefault)
                .orElse(88);
    }

    private List<Integer> getStatusIdsBySetId(int statusSetId) {
        return statusManager.getStatusesBySetId(statusSetId).stream()
                .map(StatusDto::getId)
                .collect(Collectors.toList());
    }

    /**
     * Both directions go through the cache entry types, so cached DTOs carry only what those types
     * serialize.
     */
    private String serializeStatus(StatusDto status) {
        return jsonSerializer.serialize(new StatusCacheEntry(status));
    }

    private String serializeStatusSet(StatusSetDto statusSet) {
        return jsonSerializer.serialize(new StatusSetCacheEntry(statusSet));
    }

    private StatusDto deserializeStatus(String serializedStatusCacheEntry) {
        return jsonSerializer.deserialize(serializedStatusCacheEntry, StatusCacheEntry.class).toStatusDto();
    }

    private StatusSetDto deserializeStatusSet(String serializedStatusSetCacheEntry) {
        return jsonSerializer.deserialize(serializedStatusSetCacheEntry, StatusSetCacheEntry.class).toStatusSetDto();
    }
}
