/*
 * Persists evaluation support entitlement numbers and reports how many distinct ones are stored.
 */
package com.norvonex.confluence.handy.macros.license.dao;

public interface LicenseDao {

    boolean isLicenseStored(String sen);

    void storeLicense(String sen);

    int getEvalSenNumber();

}
