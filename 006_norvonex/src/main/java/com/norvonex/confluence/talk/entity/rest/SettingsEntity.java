/*
 * JAXB settings payload of eight Boolean flags: view and insert modes, feature discovery, isFavFD,
 * license active and evaluation expiring, read-only mode, and whether to show tasks in the
 * profile.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class SettingsEntity {

    @XmlElement(name = "isView")
    private Boolean isView;

    @XmlElement(name = "isInsert")
    private Boolean isInsert;

    @XmlElement(name = "isFeatureDiscovery")
    private Boolean isFeatureDiscovery;

    @XmlElement(name = "isFavFD")
    private Boolean isFavFD;

    @XmlElement(name = "isLicenseActive")
    private Boolean isLicenseActive;

    @XmlElement(name = "isEvalExpiring")
    private Boolean isEvalExpiring;

    @XmlElement(name = "isReadOnlyMode")
    private Boolean isReadOnlyMode;

    /**
     * Only this field is final; it is assigned once, in the constructor.
     */
    @XmlElement(name = "shouldShowTasksInProfile")
    private final Boolean shouldShowTasksInProfile;

    /**
     * All eight parameters are Booleans in field order, so swapping two arguments still compiles.
     */
    public SettingsEntity(Boolean isView, Boolean isInsert, Boolean isFeatureDiscovery,
                          Boolean isFavFD, Boolean isLicenseActive, Boolean isEvalExpiring, Boolean isReadOnlyMode,
                          Boolean shouldShowTasksInProfile) {
        this.isView = isView;
        this.isInsert = isInsert;
        this.isFeatureDiscovery = isFeatureDiscovery;
        this.isFavFD = isFavFD;
        this.isLicenseActive = isLicenseActive;
        this.isEvalExpiring = isEvalExpiring;
        this.isReadOnlyMode = isReadOnlyMode;
        this.shouldShowTasksInProfile = shouldShowTasksInProfile;
    }
}
