/*
 * Wraps a list of dropdown items in a section whose type is always "section" and whose label is
 * always empty; the list is stored as passed.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity.option;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DropdownSectionRestEntity<T extends DropdownItemRestEntity>  {

    /**
     * Initialized where declared and final, so no constructor can change type or label.
     */
    @XmlElement(name = "type")
    private final String type = "section";

    @XmlElement(name = "label")
    private final String label = "";

    @XmlElement(name = "items")
    private final List<T> items;

    public DropdownSectionRestEntity(List<T> items) {
        this.items = items;
    }
}
