/*
 * Grants the CREATE permission to the confluence-administrators and confluence-users groups by
 * inserting two group permission rows when the model moves from version 1 to 2.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.settings.AbstractPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.GroupPermission;

import net.java.ao.DBParam;

public class PermissionsUpgradeTask implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("1"))) {
            ao.migrate(GroupPermission.class);
            // No existing rows are checked before inserting; each run of this branch adds both
            // rows.
            ao.create(GroupPermission.class, new DBParam("GROUP", "confluence-administrators"), new DBParam("TYPE", AbstractPermission.CREATE));
            ao.create(GroupPermission.class, new DBParam("GROUP", "confluence-users"), new DBParam("TYPE", AbstractPermission.CREATE));
        }
    }
}
