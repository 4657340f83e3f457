/*
 * Answers license questions from the plugin license manager; for isActive it falls back to the
 * host application's license.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.license.License;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    private PluginLicenseManager pluginLicenseManager;

    public LicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isActive() {
        try {
            Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
            // A license that is present and has no error counts as active, evaluation licenses
            // included.
            if (pluginLicenseOption.isDefined() && !pluginLicenseOption.get().getError().isDefined()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
        }
        // When the plugin license is missing, has an error or cannot be read, the result depends
        // on the host license stored under "CONF" having type code 539.
        com.atlassian.license.LicenseManager licenseManager = com.atlassian.license.LicenseManager.getInstance();
        License license = licenseManager.getLicense("CONF");
        return license != null && license.getLicenseType().getType() == 539;
    }

    public boolean isBought() {
        try {
            Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
            // Bought means a license exists, has no error and is not an evaluation; a failure to
            // read it counts as not bought.
            if (!pluginLicenseOption.isDefined() || pluginLicenseOption.get().getError().isDefined()
                    || pluginLicenseOption.get().isEvaluation()) {
                return false;
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
            return false;
        }
        return true;
    }
}
