/*
 * Declares status set operations keyed by numeric ids and user keys: copying a set for one user,
 * picking a first available status from two library keys, and listing REST entities for a page.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetRestEntity;

import java.util.List;
import java.util.Optional;

public interface StatusSetService {
    /**
     * Returns an Optional, so when no copy is produced the result is empty rather than null.
     */
    Optional<StatusSetDto> copyStatusSetForUser(int statusSetId, String userKey);

    Optional<StatusDto> getFirstAvailableStatus(String globalLibraryKey, String personalLibraryKey);

    /**
     * Returns the status sets selected by the given filters.
     */
    List<StatusSetRestEntity> getStatusSetRestEntities(int pageId, String... statuses);
}
