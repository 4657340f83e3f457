/*
 * Wraps a thumbnail link string unchanged as one href element for JAXB.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class ThumbnailLinkEntity {

    @XmlElement(name = "href")
    private String href;

    public ThumbnailLinkEntity(String href) {
        this.href = href;
    }
}
