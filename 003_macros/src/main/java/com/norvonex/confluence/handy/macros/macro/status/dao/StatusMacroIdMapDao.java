package com.norvonex.confluence.handy.macros.macro.status.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

@Transactional
public interface StatusMacroIdMapDao {

    /**
     * One old id can map to several current ids; this returns the last of them and the next method
     * returns the first.
     */
    Optional<Integer> getLastStatusMacroIdByOldId(final int oldId);

    Optional<Integer> getFirstStatusMacroIdByOldId(final int oldId);

    /**
     * Narrows the lookup to one page when the same old id appears on several pages.
     */
    Optional<Integer> getStatusMacroIdByOldIdAndConfluencePageId(final int oldId, final long confluencePageId);

    /**
     * Get old ids list of mapped entities that could be associated with current macro entity.
     *
     * @param currentId id of current macro entity
     * @return list of old status macro ids
     */
    List<Integer> getOldStatusMacroIds(final int currentId, final long confluencePageId);

    /**
     * Creates a mapping between an old status macro id and the current one.
     */
    void createNewMapping(final int oldId, final int currentId, @Nullable final Long confluencePageId);
}
