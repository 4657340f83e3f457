package com.norvonex.confluence.handy.macros.rest.status.entity;

import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * One status of a status set, as the REST resources show it.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StatusRestEntity {

    /**
     * Field annotations let JAXB read and write without getters. The no-argument constructor lets
     * it build instances.
     */
    @XmlElement(name = "id")
    private int id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "textColor")
    private String textColor;

    @XmlElement(name = "backgroundColor")
    private String backgroundColor;
}
