/*
 * Active Objects upgrade to model version 1 that makes sure a custom content object exists for
 * this add-on and that its id is stored in SettingsEntity under the key "cceo". When no such row
 * exists, a new titled object is saved and its id recorded. When the row exists, the stored object
 * only gets its title set if the title is null.
 */
package com.norvonex.confluence.plugin.tablefilter.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.SettingsEntity;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class SetCustomCEO implements ActiveObjectsUpgradeTask {
    private CustomContentManager customContentManager;

    public SetCustomCEO(CustomContentManager customContentManager) {
        this.customContentManager = customContentManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // Runs only when upgrading from version 0; any other starting version leaves the data
        // untouched.
        if (currentVersion.isSame(ModelVersion.valueOf("0"))) {
            // Migrate first so the SettingsEntity table exists before it is queried below.
            ao.migrate(SettingsEntity.class);
            SettingsEntity[] entities = ao.find(SettingsEntity.class, Query.select().where("KEY = ?", "cceo").limit(1));
            if (entities.length == 0) {
                CustomContentEntityObject cceo = customContentManager.newPluginContentEntityObject(
                        "com.norvonex.confluence.plugin.tablefilter.tablefilter:tfac-content-type");
                cceo.setTitle("TFaC_attachments");
                customContentManager.saveContentEntity(cceo, DefaultSaveContext.DEFAULT);
                ao.create(SettingsEntity.class, new DBParam("KEY", "cceo"), new DBParam("VALUE", cceo.getIdAsString()));
            } else {
                // The stored VALUE is parsed as a long id; a non-numeric value throws
                // NumberFormatException and the upgrade fails.
                CustomContentEntityObject cceo = customContentManager.getById(Long.parseLong(entities[0].getValue()));
                if (cceo != null && cceo.getTitle() == null) {
                    cceo.setTitle("TFaC_attachments");
                    customContentManager.saveContentEntity(cceo, DefaultSaveContext.DEFAULT);
                }
            }
        }
    }
}
