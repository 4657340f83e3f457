/*
 * Carries what a page status editor needs in one REST payload: the current status, the status set,
 * and flags for edit rights, whether the status comes from a content property, and licensing.
 * Lombok supplies the empty, all-arguments and builder constructors, and each field maps to a JAXB
 * element of its own name.
 */
package com.norvonex.confluence.handy.macros.rest.pagestatus.entity;

import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetRestEntity;

import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PageStatusEditorRestEntity {

    @XmlElement(name = "status")
    private StatusRestEntity status;

    @XmlElement(name = "statusSet")
    private StatusSetRestEntity statusSet;

    @XmlElement(name = "canUserEditContent")
    private boolean canUserEditContent;

    @XmlElement(name = "isContentPropertyStatus")
    private boolean isContentPropertyStatus;

    @XmlElement(name = "licensed")
    private boolean licensed;
}
