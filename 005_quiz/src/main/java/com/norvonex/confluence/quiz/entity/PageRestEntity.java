/*
 * Serializable pair of a page id and name written under the elements id and name. It has no
 * getters, so it is read only through its XML mapping.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class PageRestEntity {

    @XmlElement(name = "id")
    private Long id;

    @XmlElement(name = "name")
    private String name;

    public PageRestEntity(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
