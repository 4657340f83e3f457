/*
 * Wraps a user link string unchanged as one href element for JAXB.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class UserLinkEntity {

    @XmlElement(name = "href")
    private String href;

    public UserLinkEntity(String href) {
        this.href = href;
    }
}
