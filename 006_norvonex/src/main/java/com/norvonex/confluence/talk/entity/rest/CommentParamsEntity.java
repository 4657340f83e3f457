/*
 * JAXB parameters for one comment: id, question, draft and archived flags, plus a permission set,
 * a can-edit-permissions flag and an admin flag. It has no getters, so its values leave only
 * through serialization.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class CommentParamsEntity {

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "question")
    private String question;

    @XmlElement(name = "isDraft")
    private Boolean isDraft;

    @XmlElement(name = "permissions")
    private PermissionsEntity permissions;

    @XmlElement(name = "canEditPermissions")
    private Boolean canEditPermissions;

    @XmlElement(name = "isAdmin")
    private Boolean isAdmin;

    @XmlElement(name = "archived")
    private Boolean archived;

    public CommentParamsEntity(PermissionsEntity permissions, Boolean canEditPermissions, Boolean isAdmin) {
        // Permission-only form: id, question and draft flag stay null while archived is set to
        // false.
        this(null, null, null, permissions, canEditPermissions, isAdmin, false);
    }

    public CommentParamsEntity(String id, String question, Boolean isDraft, PermissionsEntity permissions,
                               Boolean canEditPermissions, Boolean isAdmin, Boolean archived) {
        this.id = id;
        this.question = question;
        this.isDraft = isDraft;
        this.permissions = permissions;
        this.canEditPermissions = canEditPermissions;
        this.isAdmin = isAdmin;
        this.archived = archived;
    }
}
