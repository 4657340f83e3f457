// Stand-in for Confluence: the host's own licence.
package com.atlassian.confluence.license;

public interface LicenseService {
    boolean isLicensedForDataCenter();
}
