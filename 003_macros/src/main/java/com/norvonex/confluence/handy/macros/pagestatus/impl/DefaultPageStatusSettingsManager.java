/*
 * Stores the page status enabled flag in plugin settings as the text form of a boolean and reads
 * it back as an Optional.
 */
package com.norvonex.confluence.handy.macros.pagestatus.impl;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusSettingsManager;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DefaultPageStatusSettingsManager implements PageStatusSettingsManager {
    private final PluginSettingsFactory pluginSettingsFactory;

    @Override
    public void setPageStatusEnabled(boolean enabled) {
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(" com.norvonex.confluence.handy.macros");
        pluginSettings.put(".page-status.enabled", String.valueOf(enabled));
    }

    @Override
    public Optional<Boolean> getPageStatusEnabled() {
        // Anonymous users always get false, without the settings being read.
        if (!AuthenticatedUserUtil.getAuthenticatedUser().isPresent()) {
            return Optional.of(false);
        }
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(" com.norvonex.confluence.handy.macros");
        String value = (String) pluginSettings.get(".page-status.enabled");
        // The Optional is empty when the value was never set; any stored text other than "true",
        // ignoring case, reads as false.
        return Optional.ofNullable(value).map(Boolean::parseBoolean);
    }
}
