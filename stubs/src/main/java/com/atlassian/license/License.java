// Stand-in for the legacy Atlassian licence API: the host's licence.
package com.atlassian.license;

public interface License {
    int getUsers();

    LicenseType getLicenseType();

    boolean isExpired();
}
