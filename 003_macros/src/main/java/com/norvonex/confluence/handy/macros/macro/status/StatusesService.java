/*
 * Declares status and status set operations whose names pair each read with a cache-or-database
 * lookup and each write with a cache refresh; the lookups by id return Optional, so a missing id
 * yields an empty value.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import java.util.Optional;

public interface StatusesService {
    Optional<StatusDto> getStatusFromCacheOrDB(int id);

    StatusSetDto createStatusSetAndRefreshCache(String name, String owner);

    Optional<StatusSetDto> cloneStatusSetAsPersonalAndRefreshCache(int statusSetId, String userKey);

    void removeStatusSetAndRefreshCache(int statusSetId);

    void renameStatusSetAndRefreshCache(int id, String newName);

    /**
     * Width is a boxed Integer here, so callers may pass null, unlike the primitive width of
     * changeStatusSetWidthAndRefreshCache.
     */
    void changeStatusSetViewTypeAndRefreshCache(int id, int viewType, Integer width);

    void changeStatusSetWidthAndRefreshCache(int id, int width);

    StatusDto createStatusAndRefreshCache(int statusSetId, String name, String backgroundColor, String textColor);

    void removeStatusAndRefreshCache(int statusId);

    void updateStatusAndRefreshCache(int id, String name, String backgroundColor, String textColor);

    Optional<StatusSetDto> getStatusSetFromCacheOrDB(int id);

    /**
     * Returns a primitive int, so this lookup has no empty case, unlike the Optional getters.
     */
    int getCachedStatusSetWidthOrDefault(int statusSetId);
}
