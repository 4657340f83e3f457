/*
 * Reads the analytics opt-in from plugin settings stored under GOOGLE_ANALYTICS_KEY.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.norvonex.confluence.plugin.tablefilter.ao.entity.SettingsEntity;
import com.norvonex.confluence.plugin.tablefilter.ao.service.DefaultSettingsService;
import com.norvonex.confluence.plugin.tablefilter.ao.service.SettingsService;

import java.util.List;

public class GoogleAnalyticsManager {

    private SettingsService settingsService;

    public GoogleAnalyticsManager(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    public boolean isEnabled() {
        List<SettingsEntity> settingsEntity = settingsService.find(DefaultSettingsService.GOOGLE_ANALYTICS_KEY);
        if (!settingsEntity.isEmpty()) {
            // Only the exact string "true" enables analytics; a missing setting or any other value
            // means disabled.
            return "true".equals(settingsEntity.get(0).getValue());
        }
        return false;
    }

    public boolean isDialogEnabled() {
        // The dialog is enabled only while no value is stored at all, so once either answer is
        // saved it stays hidden.
        return settingsService.find(DefaultSettingsService.GOOGLE_ANALYTICS_KEY).isEmpty();
    }
}
