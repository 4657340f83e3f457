/*
 * Models the JSON/XML payload for a reminder macro: a license flag, an id, date fields, a type and
 * amount, a description with display toggles, day selectors, and the groups and users it targets.
 * Each field is private via Lombok and bound to an element of the same name. It has one full
 * constructor and one that sets only the license flag.
 */
package com.norvonex.confluence.handy.macros.rest.reminder.entity;

import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class ReminderMacroRestEntity {

    @XmlElement(name = "licensed")
    Boolean licensed;
    @XmlElement(name = "id")
    Integer id;
    @XmlElement(name = "date")
    Long date;
    @XmlElement(name = "lastDate")
    Long lastDate;
    @XmlElement(name = "type")
    Integer type;
    @XmlElement(name = "amount")
    Integer amount;
    @XmlElement(name = "desc")
    String desc;
    @XmlElement(name = "paused")
    Boolean paused;
    @XmlElement(name = "showDesc")
    Boolean showDesc;
    @XmlElement(name = "showDate")
    Boolean showDate;
    @XmlElement(name = "dayOfWeek")
    Integer dayOfWeek;
    @XmlElement(name = "dayNumber")
    Integer dayNumber;
    @XmlElement(name = "groups")
    List<String> groups;
    @XmlElement(name = "users")
    List<UserRestEntity> users;

    /**
     * Takes every field. Its parameter order differs from the field order, with groups and users
     * before showDesc and showDate, so callers must follow this signature.
     */
    public ReminderMacroRestEntity(Boolean licensed, Integer id, Long date, Long lastDate, Integer type, Integer amount,
                                   String desc, Boolean paused, List<String> groups, List<UserRestEntity> users,
                                   Boolean showDesc, Boolean showDate, Integer dayOfWeek, Integer dayNumber) {
        this.licensed = licensed;
        this.id = id;
        this.date = date;
        this.lastDate = lastDate;
        this.type = type;
        this.desc = desc;
        this.paused = paused;
        this.groups = groups;
        this.users = users;
        this.showDesc = showDesc;
        this.showDate = showDate;
        this.dayOfWeek = dayOfWeek;
        this.dayNumber = dayNumber;
        // A null amount is stored as 1, so the full constructor never leaves amount null. For
        // example, amount=null gives 1 and amount=3 stays 3.
        this.amount = (amount == null) ? 1 : amount;
    }

    /**
     * Sets only licensed; every other field stays null, including amount, because the default of 1
     * is applied only in the full constructor.
     */
    public ReminderMacroRestEntity(Boolean licensed) {
        this.licensed = licensed;
    }
}
