/*
 * Describes one status change on a page for REST output: the new and old status, each with its
 * width, the user who made the change and the change date as a string. Lombok's @Getter exposes
 * every field and the builder or constructors create instances, so nothing here checks that either
 * side is filled.
 */
package com.norvonex.confluence.handy.macros.rest.pagestatus.entity.history;

import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;

import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PageStatusHistoryRestEntity {

    @XmlElement(name = "newStatus")
    private StatusRestEntity newStatus;

    @XmlElement(name = "oldStatus")
    private StatusRestEntity oldStatus;

    @XmlElement(name = "newStatusWidth")
    private Integer newStatusWidth;

    @XmlElement(name = "oldStatusWidth")
    private Integer oldStatusWidth;

    @XmlElement(name = "user")
    private UserRestEntity user;

    @XmlElement(name = "date")
    private String date;
}
