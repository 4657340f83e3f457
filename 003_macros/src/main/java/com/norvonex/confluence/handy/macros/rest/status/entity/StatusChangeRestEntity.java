/*
 * Carries a status id and a page version as JAXB-annotated fields, set once by the constructor and
 * exposed through no accessor.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity;

import javax.xml.bind.annotation.XmlElement;

public class StatusChangeRestEntity {

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "pageVersion")
    private Integer pageVersion;

    public StatusChangeRestEntity(Integer id, Integer pageVersion) {
        this.id = id;
        this.pageVersion = pageVersion;
    }
}
