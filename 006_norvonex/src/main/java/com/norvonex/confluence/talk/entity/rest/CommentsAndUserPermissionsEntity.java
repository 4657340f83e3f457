/*
 * Bundles one REST response: the user's permissions, the comments and whether the license is
 * active, each under its own element name. Values are set only through the constructor and there
 * are no getters, so the annotated fields themselves are serialized.
 */
package com.norvonex.confluence.talk.entity.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class CommentsAndUserPermissionsEntity {

    @XmlElement(name = "userPermissions")
    private UserPermissionsEntity userPermissions;


    @XmlElement(name = "comments")
    private List<CommentEntity> comments;

    @XmlElement(name = "isLicenseActive")
    private Boolean isLicenseActive;

    public CommentsAndUserPermissionsEntity(Boolean isLicenseActive, UserPermissionsEntity userPermissions, List<CommentEntity> comments) {
        this.isLicenseActive = isLicenseActive;
        this.userPermissions = userPermissions;
        this.comments = comments;
    }

}
