package com.norvonex.confluence.handy.macros.pagestatus;

import java.util.Optional;

/**
 * Manages settings for Page Status feature
 */
public interface PageStatusSettingsManager {

    /**
     * The leading space is part of the value; the setting key is formed by joining this with the
     * suffix below.
     */
    String STORAGE_NAME = " com.norvonex.confluence.handy.macros";
    String PAGE_STATUS_ENABLED = ".page-status.enabled";

    /**
     * Enable or disable Page Status feature
     *
     * @param enabled true to enable feature, false - to disable
     */
    void setPageStatusEnabled(boolean enabled);

    /**
     * Gets Page Status feature enable/disable status
     *
     * @return Page Status feature status
     */
    Optional<Boolean> getPageStatusEnabled();

}
