/*
 * Shows a web item only when the plugin license is active and the current space is not disabled in
 * the plugin settings. The license check runs first, so the settings lookup is skipped whenever
 * the license is inactive.
 */
package com.norvonex.confluence.extra.cipe.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.norvonex.confluence.extra.cipe.config.license.CipeLicenseManager;
import com.norvonex.confluence.extra.cipe.config.settings.CipeSettingsManager;

public class InPlaceEditorEnabledCondition extends BaseConfluenceCondition {

    private CipeSettingsManager cipeSettingsManager;
    private CipeLicenseManager cipeLicenseManager;

    public InPlaceEditorEnabledCondition(CipeSettingsManager cipeSettingsManager, CipeLicenseManager cipeLicenseManager) {
        this.cipeSettingsManager = cipeSettingsManager;
        this.cipeLicenseManager = cipeLicenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return isLicenseActive() && isEditorEnabledForSpace(context.getSpace());
    }

    private boolean isLicenseActive() {
        return cipeLicenseManager.isCipeLicenseActive();
    }

    private boolean isEditorEnabledForSpace(Space space) {
        // With no space in the context a null key is passed, so the settings manager decides what
        // a page outside any space gets.
        return !cipeSettingsManager.isSpaceDisabled(space != null ? space.getKey() : null);
    }
}
