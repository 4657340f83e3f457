/*
 * JSON request body that carries the reminders number last send date as one public long field.
 */
package com.norvonex.confluence.handy.macros.rest.analytics.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.NoArgsConstructor;

@XmlRootElement
@NoArgsConstructor
public class RemindersNumberLastSendDateEntity {

    @XmlElement
    public long remindersNumberLastSendDate;

}
