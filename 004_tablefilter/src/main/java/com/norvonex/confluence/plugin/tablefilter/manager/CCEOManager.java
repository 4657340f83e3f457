/*
 * Returns the one custom content object that holds plugin attachments, and creates it on first
 * use. Its id is kept as a string under the settings key "cceo". Later calls look it up by that
 * id. When the setting is missing or the id no longer resolves, a new container is created and its
 * id is stored.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.SettingsEntity;
import com.norvonex.confluence.plugin.tablefilter.ao.service.SettingsService;

import java.util.List;

public class CCEOManager {

    private CustomContentManager customContentManager;

    private SettingsService settingsService;

    public CCEOManager(CustomContentManager customContentManager, SettingsService settingsService) {
        this.customContentManager = customContentManager;
        this.settingsService = settingsService;
    }

    public CustomContentEntityObject getCCEO() {
        List<SettingsEntity> settings = settingsService.find("cceo");
        if (!settings.isEmpty()) {
            // Only the first matching setting is used, and its value must parse as a long or
            // Long.valueOf throws NumberFormatException.
            CustomContentEntityObject cceo = customContentManager.getById(Long.valueOf(settings.get(0).getValue()));
            if (cceo != null) {
                return cceo;
            }
        }
        CustomContentEntityObject cceo = customContentManager.newPluginContentEntityObject("com.norvonex.confluence.plugin.tablefilter.tablefilter:tfac-content-type");
        cceo.setTitle("TFaC_attachments");
        customContentManager.saveContentEntity(cceo, DefaultSaveContext.DEFAULT);

        // Storing the new id makes later calls reuse this object instead of creating another one.
        settingsService.set("cceo", cceo.getIdAsString());

        return cceo;
    }

}
