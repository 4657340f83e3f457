/*
 * Holds the page version a comment draft belongs to; the no-argument constructor uses version 0.
 */
package com.norvonex.confluence.talk.entity;

import javax.xml.bind.annotation.XmlElement;

public class Draft {
    @XmlElement(name = "pageVersion")
    private Integer pageVersion;

    public Draft() {
        this(0);
    }

    public Draft(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }

    public Integer getPageVersion() {
        return pageVersion;
    }
}
