/*
 * Pairs a map with Long keys and String values, serialized as pages, with an int restricted count;
 * the constructor stores the map reference as passed.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
public class StatusSetUsageRestEntity {

    @XmlElement(name = "pages")
    private Map<Long, String> pages;

    @XmlElement(name = "restricted")
    private int restricted;

    public StatusSetUsageRestEntity(Map<Long, String> pages, int restricted) {
        this.pages = pages;
        this.restricted = restricted;
    }
}
