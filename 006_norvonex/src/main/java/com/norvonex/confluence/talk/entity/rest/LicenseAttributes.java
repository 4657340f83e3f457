/*
 * JAXB pair of license flags, active and evaluation-expiring, sent with comment lists in
 * CommentsEntity; it has no getters.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class LicenseAttributes {

    @XmlElement(name = "isLicenseActive")
    private Boolean isLicenseActive;

    @XmlElement(name = "isEvalExpiring")
    private Boolean isEvalExpiring;

    public LicenseAttributes(Boolean isLicenseActive, Boolean isEvalExpiring) {
        this.isLicenseActive = isLicenseActive;
        this.isEvalExpiring = isEvalExpiring;
    }
}
