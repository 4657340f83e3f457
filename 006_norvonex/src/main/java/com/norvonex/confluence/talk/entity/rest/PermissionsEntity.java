/*
 * JAXB holder for the users and groups of a permission set; both lists are stored as passed and
 * have no getters.
 */
package com.norvonex.confluence.talk.entity.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class PermissionsEntity {

    @XmlElement(name = "users")
    private List<PermissionUserEntity> users;

    @XmlElement(name = "groups")
    private List<PermissionGroupEntity> groups;

    public PermissionsEntity(List<PermissionUserEntity> users, List<PermissionGroupEntity> groups) {
        this.users = users;
        this.groups = groups;
    }

}
