/*
 * Web condition that shows a UI element only when the app license is active and the current user
 * may edit the page in the context. Both collaborators are passed to the constructor.
 */
package com.norvonex.confluence.handy.macros.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

public class HandyDateCondition extends BaseConfluenceCondition {
    private final LicenseManager licenseManager;
    private final HandyPermissionService handyPermissionService;

    public HandyDateCondition(
            HandyPermissionService handyPermissionService,
            LicenseManager licenseManager
    ) {
        this.handyPermissionService = handyPermissionService;
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        // The && short-circuits, so no permission check runs while the license is inactive.
        return licenseManager.isActive() &&
                handyPermissionService.hasEntityEditPermission(
                        webInterfaceContext.getCurrentUser(),
                        webInterfaceContext.getPage()
                );
    }
}
