/*
 * Declares storage operations for status sets: lookup by id returning Optional, listing by owner
 * or by space owner, creation and removal by id, all under Active Objects' @Transactional.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Status set dao interface, hold all required methods to work with stored status sets.
 *
 */

@Transactional
public interface StatusSetDao {

    Optional<StatusSetEntity> getStatusSetEntityById(final int statusSetId);

    List<StatusSetEntity> getStatusSetEntitiesByOwner(final String ownerUsername);

    List<StatusSetEntity> getStatusSetEntitiesBySpaceOwner(final String spaceKey);

    /**
     * The parent, viewType and width arguments may be null; StatusSetEntity holds all three as
     * nullable Integer columns.
     */
    StatusSetEntity createStatusSetEntity(final String name, final String owner, @Nullable final Integer parent,
                                          @Nullable final Integer viewType,
                                          @Nullable final Integer width);

    void removeStatusSetEntityById(final int statusSetId);
}
