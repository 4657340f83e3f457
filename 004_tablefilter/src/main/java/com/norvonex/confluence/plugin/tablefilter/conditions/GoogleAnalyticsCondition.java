/*
 * Web-interface condition that shows its item exactly when GoogleAnalyticsManager reports
 * analytics as enabled; the context passed in is not consulted, so the result is the same for
 * every page and user.
 */
package com.norvonex.confluence.plugin.tablefilter.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.plugin.tablefilter.manager.GoogleAnalyticsManager;

public class GoogleAnalyticsCondition extends BaseConfluenceCondition {
    private GoogleAnalyticsManager analyticsManager;

    public GoogleAnalyticsCondition(GoogleAnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return analyticsManager.isEnabled();
    }
}
