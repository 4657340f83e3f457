/*
 * Implements the reminder DAO over ActiveObjects, building WHERE clauses from the entity's column
 * constants plus a local ID column name. Lookups by id return the first matching row as an
 * Optional. Update, updateNextDateAndPaused and setPaused load the entity through those lookups,
 * change its fields and save it, and do nothing at all when no row matches. Create and deleteById
 * go straight to ActiveObjects with DBParam values and a SQL delete. The due query reads the clock
 * on every call, so the same rows give different results depending on when it runs.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.reminder.dao.ReminderMacroDao;
import com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.AUTHOR;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.DAY_NUMBER;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.DAY_OF_WEEK;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.DESCRIPTION;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.GROUPS;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.LAST_DATE;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.NEXT_DATE;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.PAGE_ID;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.PAUSED;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.SHOW_DATE;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.SHOW_DESC;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.TYPE;
import static com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity.USERS;

@Component
public class ReminderMacroDaoImpl implements ReminderMacroDao {

    /**
     * The primary key column that ActiveObjects gives every Entity, used in each id clause here.
     */
    private static final String ID = "ID";

    private final ActiveObjects ao;

    public ReminderMacroDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public boolean hasPageId(int id) {
        // IS NOT NULL makes a row with a null page id count the same as a missing row.
        String clause = String.format("%s = ? AND %s IS NOT NULL", ID, PAGE_ID);
        Query query = Query.select().where(clause, id).limit(1);
        return ao.count(ReminderMacroEntity.class, query) > 0;
    }

    @Override
    public Optional<ReminderMacroEntity> findById(int id) {
        Query query = Query.select().where(ID + " = ?", id).limit(1);
        ReminderMacroEntity[] result = ao.find(ReminderMacroEntity.class, query);
        // An empty array from find becomes Optional.empty rather than an exception.
        return result.length == 0 ? Optional.empty() : Optional.of(result[0]);
    }

    @Override
    public Optional<ReminderMacroEntity> findByIdAndPageId(int id, long pageId) {
        String clause = String.format("%s = ? AND %s = ?", ID, PAGE_ID);
        // Values bind to the placeholders in order, id to ID and pageId to PAGE_ID. A row whose
        // page id differs or is null is not found.
        Query query = Query.select().where(clause, id, pageId).limit(1);
        ReminderMacroEntity[] result = ao.find(ReminderMacroEntity.class, query);
        return result.length == 0 ? Optional.empty() : Optional.of(result[0]);
    }

    @Override
    public List<ReminderMacroEntity> findActiveExpiredNextDate(int limit) {
        // Example: a row with next date 1000, paused false and page id 5 is returned once
        // currentTimeMillis reaches 1000. The same row with paused true, or with a null page id,
        // is not returned.
        String clause = String.format("%s <= ? AND %s = ? AND %s IS NOT NULL", NEXT_DATE, PAUSED, PAGE_ID);
        // Binds now to NEXT_DATE and false to PAUSED. The limit bounds how many rows one call
        // loads. Rows beyond it stay due and match again on a later call, unless their next date
        // or paused flag changes.
        Query query = Query.select().where(clause, System.currentTimeMillis(), false).limit(limit);
        // Arrays.asList gives a fixed-size list, so adding to or removing from the result throws.
        return Arrays.asList(ao.find(ReminderMacroEntity.class, query));
    }

    @Override
    public ReminderMacroEntity create(@Nullable Long pageId,
                                      long nextDate,
                                      @Nullable Long lastDate,
                                      int type,
                                      String userKeys,
                                      String groups,
                                      String description,
                                      boolean paused,
                                      String authorKey,
                                      boolean showDesc,
                                      boolean showDate,
                                      Integer dayOfWeek,
                                      Integer dayNumber) {

        // Writes only the columns listed here, so LEFT_DAYS and AMOUNT start null. A null pageId
        // keeps the row out of the due query and makes hasPageId false.
        return ao.create(ReminderMacroEntity.class,
                new DBParam(PAGE_ID, pageId),
                new DBParam(NEXT_DATE, nextDate),
                new DBParam(LAST_DATE, lastDate),
                new DBParam(TYPE, type),
                new DBParam(USERS, userKeys),
                new DBParam(GROUPS, groups),
                new DBParam(DESCRIPTION, description),
                new DBParam(PAUSED, paused),
                new DBParam(AUTHOR, authorKey),
                new DBParam(SHOW_DESC, showDesc),
                new DBParam(SHOW_DATE, showDate),
                new DBParam(DAY_OF_WEEK, dayOfWeek),
                new DBParam(DAY_NUMBER, dayNumber)
        );
    }

    @Override
    public void update(int id,
                       String userKeys,
                       String groups,
                       long nextDate,
                       @Nullable Long lastDate,
                       int type,
                       String description,
                       boolean paused,
                       boolean showDesc,
                       boolean showDate,
                       int amount,
                       Integer dayOfWeek,
                       Integer dayNumber) {

        // An unknown id returns without an error and without inserting a row. Author and page id
        // are not written, so they keep the values set at create.
        findById(id).ifPresent(entity -> {
            entity.setUsers(userKeys);
            entity.setGroups(groups);
            entity.setNextDate(nextDate);
            entity.setLastDate(lastDate);
            entity.setType(type);
            entity.setDescription(description);
            entity.setPaused(paused);
            entity.setShowDesc(showDesc);
            entity.setShowDate(showDate);
            entity.setLeftDays(0); //always reset
            entity.setAmount(amount);
            entity.setDayOfWeek(dayOfWeek);
            entity.setDayNumber(dayNumber);
            // The setters only stage changes on the entity; save writes them all to the row.
            entity.save();
        });
    }

    @Override
    public void updateNextDateAndPaused(int id, long pageId, long nextDate) {
        // Matching on the page id as well means an id paired with another page changes nothing.
        findByIdAndPageId(id, pageId).ifPresent(entity -> {
            entity.setNextDate(nextDate);
            // Unpauses whatever the prior state was, so the row becomes eligible for the due query
            // again once nextDate has passed.
            entity.setPaused(false);
            entity.save();
        });
    }

    @Override
    public void deleteById(int id) {
        // Deletes by SQL without loading the entity; when no row matches, nothing is deleted and
        // no exception is raised.
        ao.deleteWithSQL(ReminderMacroEntity.class, ID + " = ?", id);
    }

    @Override
    public void setPaused(int id) {
        // An unknown id is a no-op.
        findById(id).ifPresent(entity -> {
            entity.setPaused(true);
            entity.save();
        });
    }
}
