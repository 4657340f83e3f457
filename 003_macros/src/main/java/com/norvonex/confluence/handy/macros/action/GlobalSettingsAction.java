/*
 * Settings screen for the whole site. Its owner key is the literal "global", every feature is
 * offered, and its values come from the global-level methods of the diff, status-set and
 * page-status managers.
 */
package com.norvonex.confluence.handy.macros.action;

import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusSettingsManager;

import java.util.List;

public class GlobalSettingsAction extends AbstractSettingsAction {
    private StatusSetManager statusSetManager;
    private PageStatusSettingsManager pageStatusSettingsManager;

    @Override
    public String getOwnerType() {
        return "global";
    }

    /**
     * All four availability checks return true, while the space and user screens instead ask the
     * services about the "global" owner this class uses.
     */
    @Override
    public boolean isDiffAvailable() {
        return true;
    }

    @Override
    public boolean isHeaderAvailable() {
        return true;
    }

    @Override
    public boolean isTasksAvailable() {
        return true;
    }

    @Override
    public boolean isPageStatusAvailable() {
        return true;
    }

    /**
     * getOwnerType doubles as the owner key, so header and task lookups use "global".
     */
    @Override
    public String getOwner() {
        return getOwnerType();
    }

    public List<StatusSetDto> getStatusSets() {
        return statusSetManager.getGlobalStatusSets();
    }

    public void setStatusSetManager(StatusSetManager statusSetManager) {
        this.statusSetManager = statusSetManager;
    }

    public void setPageStatusService(PageStatusSettingsManager pageStatusSettingsManager) {
        this.pageStatusSettingsManager = pageStatusSettingsManager;
    }

    @Override
    public boolean getPageDiffEnabled() {
        return pageDiffSettingsManager.isEnabledGlobally();
    }

    /**
     * An empty Optional means no stored value and counts as enabled, so page status stays on until
     * a false value is stored.
     */
    public boolean getPageStatusEnabled() {
        return pageStatusSettingsManager.getPageStatusEnabled().orElse(true);
    }
}
