/*
 * Wraps a comment id so it serializes as a single "id" element.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;

public class CommentIdEntity {
    @XmlElement(
            name = "id"
    )
    private String id;

    public CommentIdEntity(String id) {
        this.id = id;
    }
}
