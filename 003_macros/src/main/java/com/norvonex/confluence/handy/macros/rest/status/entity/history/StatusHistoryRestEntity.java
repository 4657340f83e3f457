/*
 * Captures a status's appearance at one point in history: name, color, text color, outline flag,
 * view and width, all set once by the constructor.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity.history;

import javax.xml.bind.annotation.XmlElement;

public class StatusHistoryRestEntity {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "color")
    private String color;

    @XmlElement(name = "textColor")
    private String textColor;

    @XmlElement(name = "outline")
    private Boolean outline;

    @XmlElement(name = "view")
    private Integer view;

    @XmlElement(name = "width")
    private Integer width;

    /**
     * Arguments map one-to-one onto fields; nulls are stored as given, and JAXB leaves out
     * elements whose value is null.
     */
    public StatusHistoryRestEntity(String name, String color, String textColor, Boolean outline, Integer view, Integer width) {
        this.name = name;
        this.color = color;
        this.textColor = textColor;
        this.outline = outline;
        this.view = view;
        this.width = width;
    }
}
