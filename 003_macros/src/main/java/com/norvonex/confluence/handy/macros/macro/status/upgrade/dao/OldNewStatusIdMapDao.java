package com.norvonex.confluence.handy.macros.macro.status.upgrade.dao;

import com.atlassian.activeobjects.tx.Transactional;

/**
 * Every method runs in an Active Objects transaction, so a lookup sees one consistent view of the
 * map table.
 */
@Transactional
public interface OldNewStatusIdMapDao {

    /**
     * Returns the new status entity id by the old status entity id.
     *
     * @param oldStatusId the old status entity id to map
     * @return new status entity id or null if map is not defined.
     */
    Integer getNewStatusId(Long oldStatusId);
}
