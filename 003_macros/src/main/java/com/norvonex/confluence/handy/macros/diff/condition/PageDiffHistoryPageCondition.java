/*
 * Decides whether a diff-related web item is shown on a request that compares two page versions.
 * It reads the handyDiff request parameter as a page id and selectedPageVersions as the compared
 * pair. It returns false early on a missing parameter, an inactive license, an anonymous user, or
 * the feature being off globally, for the space or for the user. Otherwise it shows the item only
 * when one side of the pair is the user's last read version from PageDiffManager and the other
 * side is newer.
 */
package com.norvonex.confluence.handy.macros.diff.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.norvonex.confluence.handy.macros.diff.PageDiffManager;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;

public class PageDiffHistoryPageCondition extends BaseConfluenceCondition {

    private final LicenseManager licenseManager;
    private final PageDiffManager pageDiffManager;
    private final PageDiffSettingsManager pageDiffSettingsManager;

    public PageDiffHistoryPageCondition(final LicenseManager licenseManager,
                                        final PageDiffManager pageDiffManager,
                                        final PageDiffSettingsManager pageDiffSettingsManager) {
        this.licenseManager = licenseManager;
        this.pageDiffManager = pageDiffManager;
        this.pageDiffSettingsManager = pageDiffSettingsManager;
    }

    @Override
    public boolean shouldDisplay(final WebInterfaceContext webInterfaceContext) {
        // Parameters come from the request bound to the current thread, not from the web interface
        // context.
        final String[] handyDiffParamValues = (String[]) ServletContextThreadLocal.getRequest().getParameterMap().get("handyDiff");
        // no "handyDiff" -> it's not a diff view -> nothing to do
        if (handyDiffParamValues == null) {
            return false;
        }
        if (!this.licenseManager.isActive()) {
            return false;
        }
        if (webInterfaceContext.getCurrentUser() == null) {
            return false;
        }
        final String userKey = webInterfaceContext.getCurrentUser().getKey().getStringValue();
        final String spaceKey = webInterfaceContext.getSpace().getKey();

        if (!pageDiffSettingsManager.isEnabledGlobally()
                || !pageDiffSettingsManager.isEnabledForSpace(spaceKey)
                || !pageDiffSettingsManager.isEnabledForUser(userKey)) {
            return false;
        }
        // The first handyDiff value is parsed as the page id, so a non-numeric value makes
        // Long.valueOf throw.
        final Long pageId = Long.valueOf(handyDiffParamValues[0]);
        final Integer lastReadVersion = pageDiffManager.getVersion(pageId, userKey);
        final String[] versionsDiffParamValues = (String[]) ServletContextThreadLocal.getRequest().getParameterMap().get("selectedPageVersions");
        // no pageVersions -> it's not a diff view -> nothing to do
        if (versionsDiffParamValues == null) {
            return false;
        }
        // Only the first two selectedPageVersions values are read, as the left and right side of
        // the comparison.
        final Integer versionsDiffLhs = Integer.valueOf(versionsDiffParamValues[0]);
        final Integer versionsDiffRhs = Integer.valueOf(versionsDiffParamValues[1]);
        // Comparing the same version on both sides, e.g. 4 and 4 with last read 4, gives false
        // because neither side is newer.
        return (versionsDiffLhs.equals(lastReadVersion) && versionsDiffRhs > lastReadVersion) // e.g. 4 to 7 while "last read" version is 4, We're checking a version, but the last read version is older
                || (versionsDiffRhs.equals(lastReadVersion) && versionsDiffLhs > lastReadVersion); // e.g. 7 to 4 while "last read" version is 7, Same story as above
    }
}
