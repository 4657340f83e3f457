/*
 * Web condition that decides whether the page status element appears. It needs a logged-in user,
 * the feature not switched off site-wide, and a page in the context. It then shows the element
 * when the license is active and the user can edit the page, or when the page already holds a
 * status property. Lombok generates the constructor, which takes the four managers in field order.
 */
package com.norvonex.confluence.handy.macros.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusSettingsManager;
import com.norvonex.confluence.handy.macros.pagestatus.property.PageStatusPropertiesManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PageStatusCondition extends BaseConfluenceCondition {
    private final LicenseManager licenseManager;
    private final PageStatusSettingsManager pageStatusSettingsManager;
    private final HandyPermissionService handyPermissionService;
    private final PageStatusPropertiesManager pageStatusPropertiesManager;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // Anonymous visitors never see the element, even on pages that already have a status.
        ConfluenceUser user = context.getCurrentUser();
        if (user == null) {
            return false;
        }
        // A missing setting counts as enabled; only a stored false hides the element everywhere.
        if(!pageStatusSettingsManager.getPageStatusEnabled().orElse(true)){
            return false;
        }
        AbstractPage page = context.getPage();
        if(Objects.isNull(page)){
            return false;
        }
        // The property check runs only when the license-and-edit check fails, so readers, and any
        // user once the license lapses, still see a status the page already has.
        return
                hasActiveLicenseAndEditPermission(user, page) ||
                hasPageStatusProperty(page);
    }

    private boolean hasPageStatusProperty(AbstractPage page) {
        // Fails fast on a null page; shouldDisplay filters those out before calling.
        Objects.requireNonNull(page);
        return pageStatusPropertiesManager.isPageStatusPropertyExists(page.getId());
    }

    private boolean hasActiveLicenseAndEditPermission(ConfluenceUser user, AbstractPage page) {
        return
                licenseManager.isActive() &&
                        handyPermissionService.hasEntityEditPermission(
                                user,
                                page
                        );
    }

}
