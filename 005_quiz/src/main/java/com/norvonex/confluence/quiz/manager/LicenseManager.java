/*
 * Reports the add-on's license state. isActive combines the host product license with the plugin
 * license from UPM, and isDataCenter delegates to the host license service.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.license.License;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    private PluginLicenseManager pluginLicenseManager;
    private LicenseService licenseService;

    public LicenseManager(PluginLicenseManager pluginLicenseManager, LicenseService licenseService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
    }


    /**
     * Starts from the host license registered under "CONF" and compares its license type code with
     * a fixed value. A defined plugin license with no error then forces true. Errors while reading
     * the plugin license are logged and leave the host-license result unchanged, so such a failure
     * never turns true into false.
     */
    public boolean isActive() {
        License license = com.atlassian.license.LicenseManager.getInstance().getLicense("CONF");
        Boolean isLicenseActive = license != null && license.getLicenseType().getType() == 539;
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                if (!pluginLicense.getError().isDefined()) {
                    isLicenseActive = true;
                }
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
        }

        return isLicenseActive;
    }

    public boolean isDataCenter() {
        return licenseService.isLicensedForDataCenter();
    }

}
