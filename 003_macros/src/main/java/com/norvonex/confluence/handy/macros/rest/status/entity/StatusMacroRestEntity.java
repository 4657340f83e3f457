/*
 * Describes one status macro for a REST response: license flag, id, set, status, outline and
 * labelled flags, prefix and width, each boxed and therefore nullable.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity;

import javax.xml.bind.annotation.XmlElement;

import lombok.Builder;

/**
 * Lombok builds instances through the generated builder, and any field left unset on the builder
 * is serialized as null.
 */
@Builder
public class StatusMacroRestEntity {
    @XmlElement(name = "licensed")
    private Boolean licensed;

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "set")
    private Integer set;

    @XmlElement(name = "status")
    private Integer status;

    @XmlElement(name = "outline")
    private Boolean outline;

    @XmlElement(name = "labelled")
    private Boolean labelled;

    @XmlElement(name = "prefix")
    private String prefix;

    @XmlElement(name = "width")
    private Integer width;
}
