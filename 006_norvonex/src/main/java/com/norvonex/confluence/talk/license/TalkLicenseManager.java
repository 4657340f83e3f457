/*
 * isActive first accepts a plugin licence from the Universal Plugin Manager that carries no error,
 * and otherwise falls back to the type of the Confluence host licence. isEvalExpiring and
 * getLicenseAttributes both build on isActive. The overrides supply the NorvonexLicenseManager
 * base with the stored Talk licence, the server id and the host licence. Each of these is read
 * from Bandana or the Confluence LicenseManager on a cache miss and kept in its own
 * TTLElementCache.
 */
package com.norvonex.confluence.talk.license;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.norvonex.confluence.talk.entity.rest.LicenseAttributes;
import com.norvonex.lib.license.AtlassianLicenseWrapper;
import com.norvonex.lib.license.NorvonexLicenseDecryptor;
import com.norvonex.lib.license.NorvonexLicenseManager;
import com.norvonex.lib.license.NorvonexLicenseValidator;
import com.norvonex.lib.license.NorvonexVersionsInfo;
import com.norvonex.lib.license.TTLElementCache;

import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Decides whether the add-on counts as licensed and whether an evaluation license is close to
 * expiry. The Norvonex licence of the plugin, entered on the configuration page, is kept beside
 * it.
 */
@Component
public class TalkLicenseManager extends NorvonexLicenseManager {
    /**
     * The logger is created under the LicenseManager class name, so its messages appear under that
     * category rather than this class.
     */
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private static final long EVAL_EXPIRY_PERIOD = 7L * 24L * 3600L * 1000L;

    /**
     * This is the Bandana key in the global context under which saveLicense stores the raw licence
     * key string.
     */
    private static final String TALK_LICENSE_KEY = "com.norvonex.talk.settings.esnecil";

    private PluginLicenseManager pluginLicenseManager;
    private BandanaManager bandanaManager;
    /**
     * The code holds no certificate for the Talk licence, so the decryptor has none.
     */
    private final NorvonexLicenseDecryptor licenseDecryptor = new NorvonexLicenseDecryptor(null);
    private final NorvonexLicenseValidator validator = new TalkLicenseValidator();
    /**
     * Each getter below treats a null from getObject as a miss and reloads the value.
     */
    private final TTLElementCache<License> licenseCache = new TTLElementCache<>();
    private final TTLElementCache<String> serverIdCache = new TTLElementCache<>();
    private final TTLElementCache<TalkLicense> talkLicenseCache = new TTLElementCache<>();

    public TalkLicenseManager(PluginLicenseManager pluginLicenseManager, BandanaManager bandanaManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.bandanaManager = bandanaManager;
    }

    public boolean isActive() {
        try {
            Option<PluginLicense> pluginLicenseOption = this.pluginLicenseManager.getLicense();
            // A defined licence counts only when it has no error. Any exception from the plugin
            // licence manager is logged and falls through to the host check.
            if (pluginLicenseOption.isDefined() && !pluginLicenseOption.get().getError().isDefined()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Unable to get license", e);
        }
        // Fallback check: the add-on is active when the "CONF" licence exists and its type number
        // equals 539.
        License license = LicenseManager.getInstance().getLicense("CONF");
        return license != null && license.getLicenseType().getType() == 539;
    }

    public LicenseAttributes getLicenseAttributes() {
        return new LicenseAttributes(isActive(), isEvalExpiring());
    }

    public boolean isEvalExpiring() {
        // An inactive add-on never reports an expiring evaluation.
        if (!isActive()) {
            return false;
        }
        // If isActive passed only through the host fallback, this option can be empty, and the
        // result is then false.
        Option<PluginLicense> option = pluginLicenseManager.getLicense();
        return option.isDefined() &&
                option.get().isEvaluation() &&
                isEvalExpiresSoon(((DateTime) option.get().getExpiryDate().get()).toDate());
    }

    private Boolean isEvalExpiresSoon(Date evalExpiryDate) {
        // Returns true when the expiry falls before now plus seven days, which includes dates
        // already past. For example, expiry in 3 days gives true, and expiry in 10 days gives
        // false.
        return evalExpiryDate.before(new Date(System.currentTimeMillis() + EVAL_EXPIRY_PERIOD));
    }

    @Override
    public boolean saveLicense(String licenseKey) {
        try {
            // Decryption and wrapping come before any storing. A key that fails either step
            // returns false and leaves both the stored key and the cache unchanged.
            TalkLicense talkLicense = new TalkLicense(licenseDecryptor.decrypt(licenseKey));
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TALK_LICENSE_KEY, licenseKey);
            // The new licence is cached right away, so getNorvonexLicense returns it without
            // decrypting again.
            talkLicenseCache.setObject(talkLicense);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public TalkLicense getNorvonexLicense() {
        TalkLicense talkLicense = talkLicenseCache.getObject();
        if (null == talkLicense) {
            // On a miss, the stored key is decrypted. Only IllegalArgumentException is turned into
            // a null result; other exceptions propagate to the caller.
            try {
                talkLicense = new TalkLicense(licenseDecryptor.decrypt(
                        (String) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TALK_LICENSE_KEY)));
                talkLicenseCache.setObject(talkLicense);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return talkLicense;
    }

    @Override
    public String getServerId() {
        String serverId = serverIdCache.getObject();
        if (null == serverId) {
            serverId = (String) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluence.server.id");
            // If the Bandana value is missing, null is cached, and the next call treats that as a
            // miss and reads again.
            serverIdCache.setObject(serverId);
        }
        return serverId;
    }

    @Override
    protected AtlassianLicenseWrapper getAtlassianLicense() {
        License license = licenseCache.getObject();
        if (null == license) {
            license = LicenseManager.getInstance().getLicense("CONF");
            licenseCache.setObject(license);
        }
        // Each call builds a new wrapper around the cached host licence.
        return new ConfluenceLicenseWrapper(license);
    }

    @Override
    protected NorvonexLicenseValidator getValidator() {
        return validator;
    }

    /**
     * The release dates of this plugin's versions are not known here, so no version has one.
     */
    @Override
    protected void populateVersionsInfo() {
        norvonexVersionsInfo = new NorvonexVersionsInfo(null, new HashMap<>());
    }
}
