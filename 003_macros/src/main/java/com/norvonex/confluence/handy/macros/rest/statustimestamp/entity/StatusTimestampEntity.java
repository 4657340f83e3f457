/*
 * Carries one timestamp string, which is serialised under the JSON key statusTimestamp.
 */
package com.norvonex.confluence.handy.macros.rest.statustimestamp.entity;

import javax.xml.bind.annotation.XmlElement;

public class StatusTimestampEntity {
    @XmlElement(name = "statusTimestamp")
    private final String statusTimestamp;

    public StatusTimestampEntity(String statusTimestamp) {
        this.statusTimestamp = statusTimestamp;
    }
}
