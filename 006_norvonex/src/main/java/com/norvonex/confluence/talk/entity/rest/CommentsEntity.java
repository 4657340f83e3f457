/*
 * Top-level JAXB payload for a list of comments, bundling license attributes, the remote user key,
 * a read-only mode flag and a tasks feature-discovery flag.
 */
package com.norvonex.confluence.talk.entity.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class CommentsEntity {

    @XmlElement(name = "comments")
    private List<CommentEntity> comments;

    @XmlElement(name = "licenseAttributes")
    private LicenseAttributes licenseAttributes;

    @XmlElement(name = "readOnlyMode")
    private Boolean readOnlyMode;

    @XmlElement(name = "remoteUserKey")
    private String remoteUserKey;

    @XmlElement(name = "isTasksFeatureDiscovery")
    private Boolean isTasksFeatureDiscovery;

    /**
     * Parameter order differs from field order: license attributes come before the comment list;
     * lists and objects are stored as passed.
     */
    public CommentsEntity(LicenseAttributes licenseAttributes, List<CommentEntity> comments, String remoteUserKey,
                          Boolean readOnlyMode, Boolean isTasksFeatureDiscovery) {
        this.licenseAttributes = licenseAttributes;
        this.comments = comments;
        this.remoteUserKey = remoteUserKey;
        this.readOnlyMode = readOnlyMode;
        this.isTasksFeatureDiscovery = isTasksFeatureDiscovery;
    }
}
