/*
 * JAXB description of one user in a permission list; the type element is always user.
 */
package com.norvonex.confluence.talk.entity.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class PermissionUserEntity {

    @XmlElement(name = "username")
    private String username;

    @XmlElement(name = "title")
    private String title;

    @XmlElement(name = "link")
    private List<UserLinkEntity> link;

    @XmlElement(name = "thumbnailLink")
    private ThumbnailLinkEntity thumbnailLink;

    @XmlElement(name = "type")
    private String type = "user";

    public PermissionUserEntity(String username, String title, String link, String thumbnailLink) {
        this.username = username;
        this.title = title;
        // The link string is wrapped as a single-element list of link objects, and the thumbnail
        // string in its own href holder.
        this.link = new ArrayList<>(1);
        this.link.add(new UserLinkEntity(link));
        this.thumbnailLink = new ThumbnailLinkEntity(thumbnailLink);
    }
}
