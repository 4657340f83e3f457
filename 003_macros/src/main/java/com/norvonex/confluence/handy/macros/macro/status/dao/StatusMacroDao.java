/*
 * Declares how placed status macros are stored and found; each entity records a status set id, a
 * status id, an outline flag, an optional Confluence page id and label settings. Entities are
 * created either directly or as drafts that also carry a draft id. They are later looked up by
 * their own id, by draft id, by page, or in pages of rows that have a page id. Calls go through
 * Active Objects' @Transactional handling.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Status macro dao interface, hold all required methods to work with stored macros.
 *
 */

@Transactional
public interface StatusMacroDao {

    StatusMacroEntity createStatusMacroEntity(final int statusSetId, final long statusId, final boolean outline,
                                              @Nullable final Long confluencePageId, final boolean labelled,
                                              final String labelPrefix);

    StatusMacroEntity createDraftStatusMacroEntity(final int statusSetId,
                                                   final long statusId,
                                                   final boolean outline,
                                                   @Nullable final Long confluencePageId,
                                                   boolean labelled,
                                                   String labelPrefix,
                                                   int draftId);

    Optional<StatusMacroEntity> getStatusMacroEntity(int id);

    Optional<StatusMacroEntity> getStatusMacroEntity(final int id, final long statusId);

    Optional<StatusMacroEntity> getStatusMacroEntityByDraftId(final int draftId);

    Collection<StatusMacroEntity> getStatusMacroEntitiesForPageWithLabel(final long confluencePageId);

    /**
     * The offset and limit parameters select one slice of matching rows, so a caller walks a large
     * result by raising the offset; the next overload takes a status id as well.
     */
    Collection<StatusMacroEntity> getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(int offset, int limit, int statusSetId);

    Collection<StatusMacroEntity> getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(int offset, int limit, int statusSetId, int statusId);
}
