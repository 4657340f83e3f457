/*
 * Looks up which new status id replaced an old status id, reading the OldNewStatusMap table
 * through Active Objects. A single query matches OLD_ID and keeps at most one row, and the caller
 * gets that row's new id, or null when the table holds no entry for the old id.
 */
package com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.OldNewStatusIdMapDao;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.OldNewStatusIdMapEntity;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultOldNewStatusIdMapDao implements OldNewStatusIdMapDao {

    private final ActiveObjects ao;

    public DefaultOldNewStatusIdMapDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Integer getNewStatusId(Long oldStatusId) {
        final OldNewStatusIdMapEntity[] maps = ao.find(
                OldNewStatusIdMapEntity.class,
                Query.select().where("OLD_ID = ?", oldStatusId).limit(1)
        );

        return maps.length == 0 ? null : maps[0].getNewId();
    }
}
