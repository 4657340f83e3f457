/*
 * Serializable pair of a page id and an isEmpty flag. Both fields are boxed, so either may be
 * null.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class ParentPage {

    @XmlElement(name = "id")
    private Long id;

    @XmlElement(name = "isEmpty")
    private Boolean isEmpty;

    public ParentPage(Long id, Boolean isEmpty) {
        this.id = id;
        this.isEmpty = isEmpty;
    }
}
