package com.norvonex.confluence.handy.macros.macro.reminder.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class ReminderMacroParams {
    /**
     * Primary key of the stored reminder row.
     */
    private int id; //macro id
    /**
     * Nullable: null means the reminder is not yet attached to a page.
     */
    private Long pageId; //page ID where macro is contained
    private long nextDate; //date when next sending will occur
    private Long lastDate; //date of previous sending(when it is available)
    /**
     * Nullable, mirroring the stored column, which is null until the first update.
     */
    private Integer leftDays;
    private boolean paused; //macro state
    private int type; //frequency type
    private int amount;
    private Integer dayOfWeek; //day of the week
    private Integer dayNumber; // day of the Month
    private String author;
    /**
     * Stored as one string in the USERS column, so conversion happens outside the DAO.
     */
    private List<String> userKeys;
    private List<String> groups;
    private String description;
    private boolean showDescription;
    private boolean showDate;
}
