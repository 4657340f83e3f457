// Stand-in for the legacy Atlassian licence API: answers the host's own licence, a commercial one.
package com.atlassian.license;

import com.atlassian.license.applications.confluence.ConfluenceLicenseTypeStore;

public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    /**
     * Fixed values here; the real manager reads the installed licence.
     */
    private final License confluenceLicense = new License() {
        public int getUsers() {
            return 500;
        }

        public LicenseType getLicenseType() {
            return ConfluenceLicenseTypeStore.COMMERCIAL;
        }

        public boolean isExpired() {
            return false;
        }
    };

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** The host's licence for the application "CONF"; null for any other. */
    public License getLicense(String applicationName) {
        return "CONF".equals(applicationName) ? confluenceLicense : null;
    }
}
