/*
 * Backs the plugin's license checks. It loads the Confluence license, the server id and the plugin
 * license, keeps each in its own 30-second cache, and hands them to CipeLicenseValidator. The
 * plugin license is stored encrypted in the Bandana global context and is decrypted again on each
 * cache miss. The Bandana manager arrives by setter, so it must be set before any method that
 * reads or writes Bandana.
 */
package com.norvonex.confluence.extra.cipe.config.license;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;

public class DefaultCipeLicenseManager implements CipeLicenseManager {

    private static final String CIPE_SETTING_PREFIX = "com.norvonex.cipe.settings.";
    private static final String CIPE_LICENSE_KEY = CIPE_SETTING_PREFIX + "esnecil";
    private TTLElementCache<License> licenseCache = new TTLElementCache<License>();
    private TTLElementCache<String> serverIdCache = new TTLElementCache<String>();
    private TTLElementCache<CipeLicense> cipeLicenseCache = new TTLElementCache<CipeLicense>();
    private BandanaManager bandanaManager;

    public DefaultCipeLicenseManager() {
    }

    @Override
    public int getUsersCount() {
        return getConfluenceLicense().getUsers();
    }

    @Override
    public boolean isFreeLicenseApplicable() {
        return CipeLicenseValidator.isFreeLicenseApplicable(getConfluenceLicense());
    }

    @Override
    public boolean isCipeLicenseActive() {
        return CipeLicenseValidator.isCipeLicenseActive(getConfluenceLicense(), getCipeLicense(), getServerId());
    }

    @Override
    public boolean isConfluenceLicenseActive() {
        return !getConfluenceLicense().isExpired();
    }

    @Override
    public boolean saveLicense(String licenseKey) {
        try {
            // Decrypting and parsing come first, so a key that fails either step is rejected
            // before anything is stored.
            CipeLicense cipeLicense = new CipeLicense(LicenseDecryptor.decrypt(licenseKey));

            // The encrypted text is stored, not the parsed form, so getCipeLicense decrypts it
            // again after the cache expires.
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_LICENSE_KEY, licenseKey);
            cipeLicenseCache.setObject(cipeLicense);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Get Confluence license
     *
     * @return Confluence license
     */
    private License getConfluenceLicense() {
        License license = licenseCache.getObject();
        // A null license is cached too, but getObject cannot tell it from a miss, so a null result
        // is fetched again on every call.
        if (null == license) {
            LicenseManager licenseManager = LicenseManager.getInstance();
            license = licenseManager.getLicense("CONF");
            licenseCache.setObject(license);
        }
        return license;
    }

    @Override
    public String getServerId() {
        String serverId = serverIdCache.getObject();
        if (null == serverId) {
            serverId = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "confluence.server.id");
            serverIdCache.setObject(serverId);
        }
        return serverId;
    }

    @Override
    public CipeLicense getCipeLicense() {
        CipeLicense cipeLicense = cipeLicenseCache.getObject();
        if (null == cipeLicense) {
            try {
                // If nothing is stored, decrypt receives null and fails. The resulting
                // IllegalArgumentException makes this return null, and nothing is cached, so the
                // next call tries again.
                cipeLicense = new CipeLicense(LicenseDecryptor.decrypt((String) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_LICENSE_KEY)));
                cipeLicenseCache.setObject(cipeLicense);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return cipeLicense;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
}
