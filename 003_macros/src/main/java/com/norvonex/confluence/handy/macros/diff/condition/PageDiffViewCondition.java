/*
 * Decides whether the page-diff item appears on a page view, and records the user's read version
 * as a side effect. After the user, license and global, space and user settings checks, it loads
 * the stored last read version for the page. On a first visit it stores the current version;
 * otherwise PageDiffService.checkVersion turns the stored version into the one that is compared.
 * The item shows only on the latest version of a page whose version differs from that result.
 */
package com.norvonex.confluence.handy.macros.diff.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.diff.PageDiffManager;
import com.norvonex.confluence.handy.macros.diff.PageDiffService;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;

public class PageDiffViewCondition extends BaseConfluenceCondition {

    private final LicenseManager licenseManager;
    private final PageDiffManager pageDiffManager;
    private final PageDiffService pageDiffService;
    private final PageDiffSettingsManager pageDiffSettingsManager;

    public PageDiffViewCondition(final LicenseManager licenseManager,
                                 final PageDiffManager pageDiffManager,
                                 final PageDiffService pageDiffService,
                                 final PageDiffSettingsManager pageDiffSettingsManager) {
        this.licenseManager = licenseManager;
        this.pageDiffManager = pageDiffManager;
        this.pageDiffService = pageDiffService;
        this.pageDiffSettingsManager = pageDiffSettingsManager;
    }

    @Override
    public boolean shouldDisplay(final WebInterfaceContext webInterfaceContext) {
        final ConfluenceUser user = webInterfaceContext.getCurrentUser();
        if (user == null) {
            return false;
        }
        if (!this.licenseManager.isActive()) {
            return false;
        }
        final String userKey = user.getKey().getStringValue();
        final String spaceKey = webInterfaceContext.getSpace().getKey();

        if (!pageDiffSettingsManager.isEnabledGlobally()
                || !pageDiffSettingsManager.isEnabledForSpace(spaceKey)
                || !pageDiffSettingsManager.isEnabledForUser(userKey)) {
            return false;
        }
        final AbstractPage currentPage = webInterfaceContext.getPage();

        // Both comparisons against this Integer unbox it, so they compare by value rather than by
        // reference.
        Integer lastReadVersion = pageDiffManager.getVersion(currentPage.getId(), userKey);
        // -1 means no version was stored yet for this user and page
        if (lastReadVersion == -1) {
            lastReadVersion = currentPage.getVersion();
            // Recording the version here makes the first visit compare equal below, so the item
            // stays hidden until the page changes; e.g. stored -1 with the page at 5 stores 5, and
            // 5 equals 5 gives false.
            pageDiffManager.setVersion(currentPage.getId(), userKey, lastReadVersion);
        } else {
            lastReadVersion = pageDiffService.checkVersion(currentPage, lastReadVersion, user);
        }
        return currentPage.isLatestVersion() && (lastReadVersion != currentPage.getVersion());
    }
}
