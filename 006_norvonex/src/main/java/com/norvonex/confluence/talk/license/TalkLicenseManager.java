package com.norvonex.confluence.talk.license;

import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.norvonex.confluence.talk.entity.rest.LicenseAttributes;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Decides whether the add-on counts as licensed and whether an evaluation license is close to
 * expiry.
 */
@Component
public class TalkLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604800000.
     */
    private static final long EVAL_EXPIRY_PERIOD = 7L * 24L * 3600L * 1000L;

    private PluginLicenseManager pluginLicenseManager;

    public TalkLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isActive() {
        try {
            Option<PluginLicense> pluginLicenseOption = this.pluginLicenseManager.getLicense();
            // A plugin license counts only when it is present and carries no error.
            if (pluginLicenseOption.isDefined() && !pluginLicenseOption.get().getError().isDefined()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
        }
        // Fallback check on the "CONF" host license type; the code compares it with 539.
        License license = LicenseManager.getInstance().getLicense("CONF");
        return license != null && license.getLicenseType().getType() == 539;
    }

    public LicenseAttributes getLicenseAttributes() {
        return new LicenseAttributes(isActive(), isEvalExpiring());
    }

    public boolean isEvalExpiring() {
        // An inactive license is never reported as expiring.
        if (!isActive()) {
            return false;
        }
        Option<PluginLicense> option = pluginLicenseManager.getLicense();
        return option.isDefined() &&
                option.get().isEvaluation() &&
                isEvalExpiresSoon(((DateTime) option.get().getExpiryDate().get()).toDate());
    }

    private Boolean isEvalExpiresSoon(Date evalExpiryDate) {
        // True when expiry falls within the next seven days, or has already passed.
        return evalExpiryDate.before(new Date(System.currentTimeMillis() + EVAL_EXPIRY_PERIOD));
    }
}
