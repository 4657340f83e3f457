/*
 * Stores the tracking consent flag in plugin settings and assembles the common analytics
 * dimensions. Consent is saved as the string true or false under one settings namespace and is
 * read back only for signed-in users. The dimensions combine license data, a SHA-256 hash of the
 * user key, the enabled plugin's version, the deployment type and reminder usage figures from
 * ReminderMacroUsageDao. Those reminder getters may initialise their stored values on first read.
 */
package com.norvonex.confluence.handy.macros.tracking;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norvonex.confluence.handy.macros.license.LicenseInfo;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.rest.analytics.entity.CommonDimensionsRestEntity;
import com.norvonex.confluence.handy.macros.tracking.dao.ReminderMacroUsageDao;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;

import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Component
public class DefaultTrackingService implements TrackingService {

    /**
     * Settings namespace for the consent flag, used exactly as written by all three consent
     * methods so that reads and writes meet.
     */
    private static final String STORAGE_NAME = " com.norvonex.confluence.handy.macros";
    private static final String PLUGIN_KEY = "com.norvonex.confluence.handy.macros";
    private final PluginAccessor pluginAccessor;
    private final LicenseManager licenseManager;

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ReminderMacroUsageDao reminderMacroUsageDao;

    public DefaultTrackingService(LicenseManager licenseManager,
                                  PluginAccessor pluginAccessor,
                                  PluginSettingsFactory pluginSettingsFactory,
                                  ReminderMacroUsageDao reminderMacroUsageDao) {

        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.reminderMacroUsageDao = reminderMacroUsageDao;
    }

    @Override
    public Optional<Boolean> getTrackingConsent() {
        if (AuthenticatedUserUtil.getAuthenticatedUser().isPresent()) {
            // Signed-in users get empty when no choice is stored yet, true for the stored string
            // true, and false for any other stored string; anonymous callers always get false.
            String value = (String) pluginSettingsFactory.createSettingsForKey(STORAGE_NAME).get( ".tracking");
            return Optional.ofNullable(value).map(Boolean::parseBoolean);
        } else {
            return Optional.of(false);
        }
    }

    @Override
    public void allowTracking() {
        // Stores the string true, which getTrackingConsent parses back to true.
        pluginSettingsFactory.createSettingsForKey(STORAGE_NAME).put( ".tracking", TRUE.toString());
    }

    @Override
    public void disableTracking() {
        pluginSettingsFactory.createSettingsForKey(STORAGE_NAME).put( ".tracking", FALSE.toString());
    }


    @Override
    public void updateRemindersLastSendDate(long newSendDate) {
        // The DAO also resets the reminder count to 0, starting a new counting period at
        // newSendDate.
        reminderMacroUsageDao.updateRemindersLastSendDate(newSendDate);
    }

    @Override
    public CommonDimensionsRestEntity getCommonDimensionsRestEntity() {
        // Hashes the user key, or the word anonymous when nobody is signed in, so the entity
        // carries a hex digest instead of the raw key.
        String userHash = DigestUtils.sha256Hex(AuthenticatedUserUtil.getAuthenticatedUser()
                .map(e -> e.getKey().getStringValue())
                .orElse("anonymous"));

        LicenseInfo li = licenseManager.getLicenseInfo();

        Plugin plugin = pluginAccessor.getEnabledPlugin(PLUGIN_KEY);
        String version = plugin.getPluginInformation().getVersion();
        // The reminder getters run in this order. On first use, the count read stores 0 and stamps
        // the last send date with the current time, which the next getter then returns.
        return CommonDimensionsRestEntity.builder()
                .serverHash(li.getServerHash())
                .userHash(userHash)
                .userCount(li.getUserCount())
                .pluginVersion(version)
                .licenseType(li.getLicenseType())
                .deploymentType(getDeploymentType())
                .remindersNumber(reminderMacroUsageDao.getRemindersNumber())
                .remindersNumberLastSendDate(reminderMacroUsageDao.getRemindersNumberLastSendDate())
                .build();
    }

    private DeploymentType getDeploymentType() {
        return licenseManager.isLicensedForDataCenter()
                ? DeploymentType.DATA_CENTER
                : DeploymentType.SERVER;
    }


}
