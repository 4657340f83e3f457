/*
 * Immutable value holding a hashed server id, a user count and a license type name, which the
 * license manager builds as a read-only snapshot of the current license.
 */
package com.norvonex.confluence.handy.macros.license;

/**
 * holds necessary information about current license
 *
 *
 */
public class LicenseInfo {

    /**
     * Shared instance with every field null, returned when the server id cannot be read.
     */
    public static final LicenseInfo EMPTY = new LicenseInfo(null, null, null);

    private final String serverHash;
    private final Integer userCount;
    private final String licenseType;

    public LicenseInfo(final String serverHash, final Integer userCount, final String licenseType) {
        this.serverHash = serverHash;
        this.userCount = userCount;
        this.licenseType = licenseType;
    }

    public String getServerHash() {
        return serverHash;
    }

    public Integer getUserCount() {
        return userCount;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
