/*
 * Active Objects upgrade to model version 1. Only when the stored version is 0 does it migrate the
 * schema of the statuses and status macro entities, then set the owner of every existing statuses
 * row to "global" and save it; from any other version it does nothing.
 */
package com.norvonex.confluence.handy.macros.macro.status.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.StatusesEntity;

public class GlobalOwnerUpgradeTask implements ActiveObjectsUpgradeTask {
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("0"))) {
            ao.migrate(StatusesEntity.class, StatusMacroEntity.class);

            final StatusesEntity[] statusesEntities = ao.find(StatusesEntity.class);
            for (StatusesEntity entity : statusesEntities) {
                entity.setOwner("global");
                entity.save();
            }
        }
    }
}
