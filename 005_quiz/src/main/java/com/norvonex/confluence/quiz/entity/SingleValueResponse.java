/*
 * Wraps one string value for a response body, written under the element value.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class SingleValueResponse {

    @XmlElement(name = "value")
    private String value;

    public SingleValueResponse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
