/*
 * Five licence categories reported by AtlassianLicenseWrapper.getType; the constants carry no
 * data.
 */
package com.norvonex.lib.license;

public enum AtlassianLicenseWrapperType {

    COMMERCIAL(),
    ACADEMIC(),
    FREE(),
    EVALUATION(),
    DEVELOPER();

}
