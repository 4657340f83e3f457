/*
 * Maps the ReminderMacro table through ActiveObjects, where each accessor and mutator pair names
 * its column with one of the string constants below. The DAO implementation reuses the same
 * constants in raw WHERE clauses and DBParam lists, so the mapping and those queries must stay in
 * step. Next date, paused and page id are indexed and are the columns the due-reminder query
 * filters on. Users, groups and description are unlimited-length text columns.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ReminderMacro")
public interface ReminderMacroEntity extends Entity {

    /**
     * Changing a constant renames the column and also changes the SQL text the DAO implementation
     * builds from it.
     */
    String PAGE_ID = "PAGE_ID";
    String NEXT_DATE = "NEXT_DATE";
    String LAST_DATE = "LAST_DATE";
    String LEFT_DAYS = "LEFT_DAYS";
    String PAUSED = "PAUSED";
    String TYPE = "TYPE";
    String AMOUNT = "AMOUNT";
    String DAY_OF_WEEK = "DAY_OF_WEEK";
    String DAY_NUMBER = "DAY_NUMBER";
    String AUTHOR = "AUTHOR";
    String USERS = "USERS";
    String GROUPS = "GROUPS";
    String DESCRIPTION = "DESCRIPTION";
    String SHOW_DESC = "SHOW_DESC";
    String SHOW_DATE = "SHOW_DATE";

    @Indexed
    @Accessor(PAGE_ID)
    Long getPageId();

    @Mutator(PAGE_ID)
    void setPageId(Long id);

    /**
     * Epoch milliseconds, since the due query compares it with System.currentTimeMillis().
     */
    @Indexed
    @Accessor(NEXT_DATE)
    Long getNextDate();

    @Mutator(NEXT_DATE)
    void setNextDate(Long nextDate);

    @Nullable
    @Indexed
    @Accessor(LAST_DATE)
    Long getLastDate();

    @Mutator(LAST_DATE)
    void setLastDate(Long lastDate);

    /**
     * Create passes no value for this column, so it is null until the first update, which always
     * writes 0.
     */
    @Nullable
    @Accessor(LEFT_DAYS)
    Integer getLeftDays();

    @Mutator(LEFT_DAYS)
    void setLeftDays(Integer leftDays);

    /**
     * Marked nullable, but create always writes a boolean and the due query matches only PAUSED =
     * false. A row with null here would never be picked up by that query.
     */
    @Nullable
    @Indexed
    @Accessor(PAUSED)
    Boolean getPaused();

    @Mutator(PAUSED)
    void setPaused(Boolean paused);

    @Accessor(TYPE)
    Integer getType();

    @Mutator(TYPE)
    void setType(Integer type);

    /**
     * Also absent from create, so null until update sets it.
     */
    @Nullable
    @Accessor(AMOUNT)
    Integer getAmount();

    @Mutator(AMOUNT)
    void setAmount(Integer amount);

    @Nullable
    @Accessor(DAY_OF_WEEK)
    Integer getDayOfWeek();

    @Mutator(DAY_OF_WEEK)
    void setDayOfWeek(Integer dayOfWeek);

    @Accessor(DAY_NUMBER)
    Integer getDayNumber();

    @Mutator(DAY_NUMBER)
    void setDayNumber(Integer dayNumber);

    @Accessor(AUTHOR)
    String getAuthor();

    @Mutator(AUTHOR)
    void setAuthor(String author);

    @Accessor(USERS)
    @StringLength(StringLength.UNLIMITED)
    String getUsers();

    @Mutator(USERS)
    @StringLength(StringLength.UNLIMITED)
    void setUsers(String users);

    @Accessor(GROUPS)
    @StringLength(StringLength.UNLIMITED)
    String getGroups();

    @Mutator(GROUPS)
    @StringLength(StringLength.UNLIMITED)
    void setGroups(String groups);

    @Accessor(DESCRIPTION)
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    @Mutator(DESCRIPTION)
    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);

    @Accessor(SHOW_DESC)
    Boolean getShowDesc();

    @Mutator(SHOW_DESC)
    void setShowDesc(Boolean show);

    @Nullable
    @Accessor(SHOW_DATE)
    Boolean getShowDate();

    @Mutator(SHOW_DATE)
    void setShowDate(Boolean show);
}
