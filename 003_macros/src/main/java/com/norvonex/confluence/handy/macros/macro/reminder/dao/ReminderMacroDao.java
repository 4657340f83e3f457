/*
 * Declares the persistence operations for reminder macro rows: lookups by id, by id and page, and
 * a batch of due reminders, plus create, full update, rescheduling, pausing and delete. The
 * ActiveObjects Transactional annotation on the interface runs each method call in a transaction,
 * so the load-then-save steps inside one call share that transaction.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

@Transactional
public interface ReminderMacroDao {

    /**
     * True only when a row with this id exists and its page id is not null, so a missing row and
     * an unattached row both give false.
     */
    boolean hasPageId(int id);

    Optional<ReminderMacroEntity> findById(int id);

    Optional<ReminderMacroEntity> findByIdAndPageId(int id, long pageId);

    /**
     * Returns at most limit rows that are unpaused, have a page id, and whose next date is at or
     * before the current time.
     */
    List<ReminderMacroEntity> findActiveExpiredNextDate(int limit);

    ReminderMacroEntity create(@Nullable Long pageId,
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
                               Integer dayNumber);

    void update(int id,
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
                Integer dayNumber);

    /**
     * Sets the next date and clears the paused flag, and only when the id and page id both match
     * one row.
     */
    void updateNextDateAndPaused(int id, long pageId, long nextDate);

    void deleteById(int id);

    /**
     * Only ever sets paused to true; clearing it goes through update or updateNextDateAndPaused.
     */
    void setPaused(int id);

}
