/*
 * Base for dropdown items serialized through JAXB annotations; subclasses fill content,
 * interactive and usually type.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity.option;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

public abstract class DropdownItemRestEntity {

    @Getter
    @XmlElement(name = "type")
    protected String type = "";

    @Getter
    @XmlElement(name = "href")
    protected String href = "";

    /**
     * Has no default, so it stays null unless a subclass assigns it.
     */
    @Getter
    @XmlElement(name = "content")
    protected String content;

    @Getter
    @XmlElement(name = "interactive")
    protected boolean interactive;
}
