/*
 * Decides whether the macros may render licensed output, and reports license details taken from
 * the plugin license, the Data Center state and the server id. isActive accepts any valid license
 * that is not an evaluation. For an evaluation license it records the support entitlement number
 * through LicenseDao and allows use only while fewer than seven distinct numbers are on record.
 * isNoPluginLicense is the shared guard that lets isActive and isEvalLicense call get() on the
 * license option afterwards. Those methods then fetch the license a second time rather than
 * reusing the guard's read.
 */
package com.norvonex.confluence.handy.macros.license;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.norvonex.confluence.handy.macros.license.dao.LicenseDao;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

/**
 * Handles licensing issues
 *
 */
@Slf4j
@Component
public class LicenseManager {
    /**
     * Evaluation use is allowed only while the stored count stays below this value. With six
     * numbers already stored, a new evaluation number makes seven, and from then on isActive
     * returns false for every evaluation license, including ones stored earlier.
     */
    private static final int EVAL_LICENSE_LIMIT = 7;


    private final LicenseService licenseService;
    private final PluginLicenseManager pluginLicenseManager;
    private final ConfluenceSidManager confluenceSidManager;
    private final LicenseDao licenseDao;

    public LicenseManager(LicenseService licenseService,
                          PluginLicenseManager pluginLicenseManager,
                          ConfluenceSidManager confluenceSidManager,
                          LicenseDao licenseDao) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
        this.confluenceSidManager = confluenceSidManager;
        this.licenseDao = licenseDao;
    }

    /**
     * Returns true when no license is installed, when the installed license reports an error, or
     * when reading it throws. Any exception is logged and treated as having no license.
     */
    private boolean isNoPluginLicense() {

        try {
            Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
            if (!pluginLicenseOption.isDefined() || pluginLicenseOption.get().getError().isDefined()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
            return true;
        }
        return false;
    }

    public boolean isLicensedForDataCenter() {
        return licenseService.isLicensedForDataCenter();
    }

    /**
     * gets information about current license
     *
     * @return {@link LicenseInfo} instance or {@link LicenseInfo#EMPTY} if the server id cannot be read
     */
    public LicenseInfo getLicenseInfo() {
        String sid;

        try {
            sid = confluenceSidManager.getSid();
        } catch (ConfigurationException e) {
            return LicenseInfo.EMPTY;
        }

        // Only the SHA-256 hex digest of the server id goes into LicenseInfo, never the id itself.
        String serverHash = DigestUtils.sha256Hex(sid);

        Option<PluginLicense> licenseOptional = pluginLicenseManager.getLicense();
        // With no plugin license the result still carries the server hash, but with a null user
        // count and type "NONE".
        return licenseOptional.map(license -> {
            // A missing edition becomes -1, so a count of -1 means the license gave no user count,
            // unlike null, which means there was no license.
            Integer userCount = license.getEdition().getOrElse(-1);
            String licenseType;
            if (license.isEvaluation()) {
                licenseType = "EVALUATION";
            } else {
                // Evaluation licenses always report "EVALUATION" whatever their type. Otherwise a
                // null type becomes "NONE" and any other type becomes its enum constant name.
                licenseType = Option.option(license.getLicenseType()).map(Enum::name).getOrElse("NONE");
            }
            return new LicenseInfo(serverHash, userCount, licenseType);
        }).getOrElse(() -> new LicenseInfo(serverHash, null, "NONE"));
    }

    /**
     * check if current product license is valid or not
     *
     * @return true if license is valid
     */
    public boolean isActive() {
        if (isNoPluginLicense()) {
            return false;
        }

        Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
        // The guard returned false only when the option was defined and had no error, so get()
        // finds a value unless the license changed between the two calls.
        PluginLicense license = pluginLicenseOption.get();
        boolean isEvaluation = license.isEvaluation();

        if (!isEvaluation) {
            return true;
        }

        // An evaluation license without a support entitlement number is refused outright.
        Option<String> senOption = license.getSupportEntitlementNumber();
        if (!senOption.isDefined()) {
            return false;
        }

        String sen = senOption.get();
        // The number is stored before counting, so the current license is included in the count it
        // is checked against.
        if (!licenseDao.isLicenseStored(sen)) {
            licenseDao.storeLicense(sen);
        }

        int evalSenNumber = licenseDao.getEvalSenNumber();

        return evalSenNumber < EVAL_LICENSE_LIMIT;
    }

    /**
     * Returns false when there is no usable license, so an evaluation license that reports an
     * error counts as not an evaluation.
     */
    public boolean isEvalLicense() {
        if (isNoPluginLicense()) {
            return false;
        }

        Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
        PluginLicense license = pluginLicenseOption.get();
        return license.isEvaluation();
    }
}
