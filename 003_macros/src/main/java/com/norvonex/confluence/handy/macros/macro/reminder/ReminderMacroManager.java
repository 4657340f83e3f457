/*
 * Declares the storage operations for reminder parameters. These cover creating a reminder,
 * looking one up by id with or without a page id, and updating either all fields or just the next
 * date and paused state. They also cover pausing, cloning and deleting a reminder, and fetching a
 * limited batch of active reminders whose next date has passed.
 */
package com.norvonex.confluence.handy.macros.macro.reminder;

import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public interface ReminderMacroManager {
    boolean hasReminderMacroPageId(int macroId);

    ReminderMacroParams createReminderMacroParams(@Nullable Long pageId, Set<String> labels, Set<String> excludedLabels,
                                                  long nextDate, @Nullable Long lastDate, int type, String description,
                                                  boolean showDescription, String title, boolean showDate, Boolean paused, @Nullable Integer dayOfWeek, @Nullable Integer dayNumber);

    Optional<ReminderMacroParams> getReminderMacroParams(int reminderId);

    /**
     * ReminderMacro passes a null page id here when rendering a historical version, or when
     * rendering inside a details summary.
     */
    Optional<ReminderMacroParams> getReminderMacroParams(int reminderId, Long pageId);

    List<ReminderMacroParams> findActiveRemindersWithExpiredNextDate(int limit);

    void updateReminderMacro(int reminderId,
                             Set<String> labels, Set<String> excludedLabels,
                             long nextDate, @Nullable Long lastDate, int type, String description,
                             boolean showDescription, boolean showDate, boolean paused, int amount, @Nullable Integer dayOfWeek, @Nullable Integer dayNumber);

    /**
     * This pairs with ReminderMacroService.validateAndUpdateNextDateAndPaused, which takes the
     * same three values.
     */
    void updateNextDateAndPaused(int reminderId, long nextDate, long pausedTimestamp);

    void deleteReminderMacro(int reminderId);

    ReminderMacroParams cloneReminderMacro(ReminderMacroParams reminder, @Nullable Long pageId, String title);

    void setReminderMacroPaused(int reminderId);

    void updateReminderMacro(ReminderMacroParams reminderMacroParams);
}
