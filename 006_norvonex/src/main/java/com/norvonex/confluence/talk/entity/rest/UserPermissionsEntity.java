/*
 * JAXB element named user carrying create and edit permission flags; as primitive booleans they
 * are always true or false, never null.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User Permissions entity
 */
@XmlRootElement(name = "user")
public class UserPermissionsEntity {

    @XmlElement(name = "hasCreatePermission")
    private boolean hasCreatePermission;

    @XmlElement(name = "hasEditPermission")
    private boolean hasEditPermission;

    public UserPermissionsEntity(boolean hasCreatePermission, boolean hasEditPermission) {
        this.hasCreatePermission = hasCreatePermission;
        this.hasEditPermission = hasEditPermission;
    }

}
