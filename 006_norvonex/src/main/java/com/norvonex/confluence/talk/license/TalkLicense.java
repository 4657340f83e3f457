/*
 * Distinct key type; the validator rejects any plugin license not of this class.
 */
package com.norvonex.confluence.talk.license;

import com.norvonex.lib.license.NorvonexLicense;

public class TalkLicense extends NorvonexLicense {
    public TalkLicense(String licenseKey) {
        super(licenseKey);
    }
}
