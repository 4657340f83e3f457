/*
 * Search hit with a numeric id and a title. These are serialized under the names key and name, not
 * under their field names.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class SearchResult {

    @XmlElement(name = "key")
    private long id;

    @XmlElement(name = "name")
    private String title;

    public SearchResult(long id, String title) {
        this.id = id;
        this.title = title;
    }
}
