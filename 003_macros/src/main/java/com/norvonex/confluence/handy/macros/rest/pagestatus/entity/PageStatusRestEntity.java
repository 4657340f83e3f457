/*
 * Holds a page status for REST output with its display width and a licensing flag. The width is a
 * boxed Integer, so it may be left null, while licensed defaults to false.
 */
package com.norvonex.confluence.handy.macros.rest.pagestatus.entity;

import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;

import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PageStatusRestEntity {

    @XmlElement(name = "status")
    private StatusRestEntity status;

    @XmlElement(name = "statusWidth")
    private Integer statusWidth;

    @XmlElement(name = "licensed")
    private boolean licensed;
}
