/*
 * Declares the persistence operations for single statuses, each tied to a status set by its
 * integer id. Methods that look up one status return Optional, so callers handle an absent row
 * without null checks. The interface carries Active Objects' @Transactional, so when it is exposed
 * through that transactional handling each call runs inside its own transaction.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;

import java.util.List;
import java.util.Optional;

/**
 * Status dao interface, hold all required methods to work with stored statuses.
 *
 */

@Transactional
public interface StatusDao {
    Optional<StatusEntity> getStatusEntity(final int statusId);

    List<StatusEntity> getStatusEntitiesBySetId(final int statusSetId);

    StatusEntity createStatusEntity(final int statusSetId,
                                    final String name,
                                    final String backgroundColor,
                                    final String textColor,
                                    final int priority);

    void removeStatusEntity(final int statusId);

    Optional<StatusEntity> getAndUpdateStatusEntity(final int statusId,
                                         final String name,
                                         final String backgroundColor,
                                         final String textColor);


    /**
     * The set id and the full ordered list of status ids are passed together, so one set's whole
     * order is handed over in a single call.
     */
    void sortStatusEntities(final int statusSetId, final List<Integer> statusIds);

    int countStatusesBySetId(final int statusSetId);

    Optional<StatusEntity> getFirstAvailableStatusEntityFromSets(final List<Integer> rootAncestorsStatusSetEntities);

    void removeStatusEntitiesBySetId(final int statusSetId);
}
