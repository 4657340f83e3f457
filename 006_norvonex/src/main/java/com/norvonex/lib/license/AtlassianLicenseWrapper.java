/*
 * Read-only view of a host licence: its type, its count and whether it has expired.
 */
package com.norvonex.lib.license;

public interface AtlassianLicenseWrapper {

    public AtlassianLicenseWrapperType getType();
    public int getCount();
    public boolean isExpired();
}
