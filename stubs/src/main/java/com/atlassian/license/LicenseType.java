// Stand-in for the legacy Atlassian licence API: the kind of a licence.
package com.atlassian.license;

public interface LicenseType {
    int getType();
}
