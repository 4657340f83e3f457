/*
 * Web-interface condition for the analytics dialog: the item shows only when the dialog is enabled
 * and the license is bought. Because && short-circuits, the license is checked only after the
 * dialog setting passes, and the context passed in is never consulted.
 */
package com.norvonex.confluence.plugin.tablefilter.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.plugin.tablefilter.manager.GoogleAnalyticsManager;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

public class GoogleAnalyticsDialogCondition extends BaseConfluenceCondition {
    private GoogleAnalyticsManager analyticsManager;
    private LicenseManager licenseManager;

    public GoogleAnalyticsDialogCondition(GoogleAnalyticsManager analyticsManager, LicenseManager licenseManager) {
        this.analyticsManager = analyticsManager;
        this.licenseManager = licenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return analyticsManager.isDialogEnabled() && licenseManager.isBought();
    }
}
