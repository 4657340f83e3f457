package com.norvonex.confluence.handy.macros.macro.status.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroChangeEntity;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Every method runs in an Active Objects transaction, so a failure part way through rolls back the
 * whole call.
 */
@Transactional
public interface StatusMacroChangesDao {

    /**
     * Get last change entity for the specified macro entity.
     *
     * @param statusMacroId macro entity id for which change entity is searched
     * @return optional last StatusMacroChangeEntity or Optional.empty() if no StatusMacroChangeEntity was found
     */
    Optional<StatusMacroChangeEntity> getLastStatusMacroChangeEntity(final int statusMacroId);

    /**
     * Returns at most fifteen change entities, never the full history.
     */
    List<StatusMacroChangeEntity> getLastFifteenStatusMacroChangeEntities(final int statusMacroId);

    /**
     * Creates new history entity with given parameters.
     */
    void createStatusMacroChangeEntity(final int statusMacroId,
                                       final int oldStatusSetId,
                                       final long oldStatusId,
                                       @Nullable final Boolean oldOutline,
                                       @Nullable final Integer newStatusSetId,
                                       @Nullable final Long newStatusId,
                                       @Nullable final Boolean newOutline,
                                       final String authorUserKey,
                                       final long modificationTimestamp);

    /**
     * Takes a macro id rather than a change id, matching the MACRO_ID column that ties history
     * rows to a macro.
     */
    void deleteStatusMacroChangeEntity(final int macroId);

    /**
     * Change links between change entities and macro entity.
     *
     * @param oldStatusMacroIds List of macro entity ids
     * @param newStatusMacroId New macro entity id
     */
    void updateStatusMacroId(final List<Integer> oldStatusMacroIds, final int newStatusMacroId);
}
