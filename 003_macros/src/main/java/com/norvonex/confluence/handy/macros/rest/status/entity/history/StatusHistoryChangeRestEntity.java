/*
 * Records one status change as old and new status snapshots plus the user and a date string. The
 * Lombok builder and the explicit constructor both fill all four fields.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity.history;

import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;

import javax.xml.bind.annotation.XmlElement;

import lombok.Builder;

@Builder
public class StatusHistoryChangeRestEntity {
    @XmlElement(name = "oldStatus")
    private StatusHistoryRestEntity oldStatus;

    @XmlElement(name = "newStatus")
    private StatusHistoryRestEntity newStatus;

    @XmlElement(name = "user")
    private UserRestEntity user;

    /**
     * Kept as text, so any date formatting happens before the value reaches this entity.
     */
    @XmlElement(name = "date")
    private String date;

    /**
     * Lombok's builder calls this constructor, so its parameter order must stay matched to the
     * field order.
     */
    public StatusHistoryChangeRestEntity(StatusHistoryRestEntity oldStatus, StatusHistoryRestEntity newStatus, UserRestEntity user, String date) {
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.user = user;
        this.date = date;
    }
}
