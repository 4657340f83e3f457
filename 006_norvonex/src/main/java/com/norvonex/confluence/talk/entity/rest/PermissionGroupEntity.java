package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

/**
 * A group that has access, in the shape the permissions control expects. The type is always
 * "group".
 */
public class PermissionGroupEntity {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "thumbnailLink")
    private ThumbnailLinkEntity thumbnailLink;

    /**
     * Fixed; nothing here changes it.
     */
    @XmlElement(name = "type")
    private String type = "group";

    public PermissionGroupEntity(String name, String thumbnailLink) {
        this.name = name;
        // The link is kept as a ThumbnailLinkEntity, written as the thumbnailLink element.
        this.thumbnailLink = new ThumbnailLinkEntity(thumbnailLink);
    }
}
