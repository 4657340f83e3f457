/*
 * Declares the service layer over reminders. Its create and update methods validate their input
 * and return ServiceResult wrappers rather than raw values. Around those sit methods that look up,
 * copy or clone a reminder for a page, convert reminders to REST entities, and create reminders
 * for newly created content. A batch method takes reminders and returns a list after updating
 * their next dates.
 */
package com.norvonex.confluence.handy.macros.macro.reminder;

import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.rest.reminder.entity.ReminderMacroRestEntity;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public interface ReminderMacroService {
    void createReminderMacrosForCreatedContent(ContentEntityObject content);

    Optional<ReminderMacroParams> getGetReminderMacroOrCopy(int macroId, @Nullable Long pageId);

    ReminderMacroRestEntity getReminderMacroRestEntity(ReminderMacroParams reminder);

    ReminderMacroRestEntity createCopyReminderMacroForPage(ReminderMacroParams reminder, long pageId);

    /**
     * Unlike ReminderMacroManager.createReminderMacroParams, this takes no lastDate, title or
     * amount, and paused is a primitive boolean.
     */
    ServiceResult<ReminderMacroParams> validateAndCreateReminderMacroParams(@Nullable Long pageId, Set<String> labels, Set<String> excludedLabels,
                                                                            long nextDate, int type, String description,
                                                                            boolean showDescription, boolean showDate, boolean paused, @Nullable Integer dayOfWeek, @Nullable Integer dayNumber);

    /**
     * The update identifies the reminder by both page id and macro id. Unlike creation, it also
     * carries lastDate and amount, which mirrors ReminderMacroManager.updateReminderMacro.
     */
    ServiceResult<Boolean> validateAndUpdateReminderMacro(@Nullable Long pageId, int macroId,
                                                          Set<String> labels, Set<String> excludedLabels,
                                                          long nextDate, @Nullable Long lastDate, int type, String description,
                                                          boolean showDescription, boolean showDate, boolean paused, int amount, @Nullable Integer dayOfWeek, @Nullable Integer dayNumber);

    ServiceResult<Boolean> validateAndUpdateNextDateAndPaused(int macroId, long nextDate, long pausedTimestamp);

    ServiceResult<ReminderMacroRestEntity> validateAndGetReminderMacroOrCopy(int macroId, @Nullable Long pageId);

    ServiceResult<ReminderMacroParams> validateAndCloneReminderMacro(int macroId, @Nullable Long pageId);

    List<ReminderMacroParams> updateNextDateAndGetForNotifying(List<ReminderMacroParams> reminders);
}
