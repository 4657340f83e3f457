/*
 * Translates between the service layer's view of a reminder and the rows kept by ReminderMacroDao.
 * On the way in, recipient user keys and group names arrive as sets and are joined into single
 * strings, each with its own separator, before the DAO is called. On the way out,
 * toReminderMacroParams reverses the joins and fills defaults for nullable columns. Every read,
 * create and clone passes through toReminderMacroParams, so all callers see the same defaults.
 * Clone and the params-based update only unpack a ReminderMacroParams and reuse the field-by-field
 * create and update methods.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.impl;

import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.reminder.dao.ReminderMacroDao;
import com.norvonex.confluence.handy.macros.macro.reminder.dao.activeobjects.ReminderMacroEntity;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DefaultReminderMacroManager implements ReminderMacroManager {
    /**
     * These separators are used both to join sets for storage and to split the stored strings
     * back, so changing either one leaves rows already stored unreadable as lists. For groups
     * {"dev", "qa"} the stored value is "dev@%qa" or "qa@%dev", depending on the set's iteration
     * order.
     */
    private static final String GROUPS_SPLITTER = "@%";
    private static final String USERS_SPLITTER = ",";

    private final ReminderMacroDao dao;

    public DefaultReminderMacroManager(ReminderMacroDao dao) {
        this.dao = dao;
    }

    @Override
    public boolean hasReminderMacroPageId(int macroId) {
        return dao.hasPageId(macroId);
    }

    @Override
    public ReminderMacroParams createReminderMacroParams(
            @Nullable Long pageId,
            Set<String> userKeys,
            Set<String> groups,
            long nextDate,
            @Nullable Long lastDate,
            int type,
            String description,
            boolean paused,
            String authorKey,
            boolean showDesc,
            Boolean showDate,
            @Nullable Integer dayOfWeek,
            @Nullable Integer dayNumber
    ) {
        // String.join follows the set's iteration order, so the stored order is not fixed, and an
        // empty set becomes an empty string.
        String joinedUserKeys = String.join(USERS_SPLITTER, userKeys);
        String joinedGroups = String.join(GROUPS_SPLITTER, groups);
        ReminderMacroEntity reminderMacroEntity = dao.create(pageId, nextDate, lastDate, type, joinedUserKeys, joinedGroups, description, paused, authorKey, showDesc, showDate, dayOfWeek, dayNumber);
        return toReminderMacroParams(reminderMacroEntity);
    }

    @Override
    public Optional<ReminderMacroParams> getReminderMacroParams(int macroId) {
        return dao
                .findById(macroId)
                .map(this::toReminderMacroParams);
    }

    /**
     * A null pageId returns an empty result without a DAO query, so this overload never finds an
     * unbound reminder.
     */
    @Override
    public Optional<ReminderMacroParams> getReminderMacroParams(int macroId, Long pageId) {
        return Optional
                .ofNullable(pageId)
                .flatMap(nonNullPageId -> dao.findByIdAndPageId(macroId, pageId))
                .map(this::toReminderMacroParams);
    }

    @Override
    public List<ReminderMacroParams> findActiveRemindersWithExpiredNextDate(int limit) {
        return dao
                .findActiveExpiredNextDate(limit)
                .stream()
                .map(this::toReminderMacroParams)
                .collect(Collectors.toList());
    }

    @Override
    public void updateReminderMacro(
            int macroId,
            Set<String> userKeys,
            Set<String> groupNames,
            long nextDate,
            @Nullable Long lastDate,
            int type,
            String description,
            boolean paused,
            boolean showDesc,
            boolean showDate,
            int amount,
            @Nullable Integer dayOfWeek,
            @Nullable Integer dayNumber
    ) {
        String joinedUserKeys = String.join(USERS_SPLITTER, userKeys);
        String joinedGroups = String.join(GROUPS_SPLITTER, groupNames);
        dao.update(macroId, joinedUserKeys, joinedGroups, nextDate, lastDate, type, description, paused, showDesc, showDate, amount, dayOfWeek, dayNumber);
    }

    @Override
    public void updateNextDateAndPaused(int macroId, long pageId, long nextDate) {
        dao.updateNextDateAndPaused(macroId, pageId, nextDate);
    }

    @Override
    public void deleteReminderMacro(int macroId) {
        dao.deleteById(macroId);
    }

    /**
     * This creates a new row rather than reusing the source, so the result carries a new id, and
     * the page and author are replaced by the arguments. The amount is not among the values passed
     * to createReminderMacroParams, so this call does not carry it over.
     */
    @Override
    public ReminderMacroParams cloneReminderMacro(ReminderMacroParams reminder, @Nullable Long pageId, String authorUserKey) {
        return createReminderMacroParams(
                pageId,
                new HashSet<>(reminder.getUserKeys()),
                new HashSet<>(reminder.getGroups()),
                reminder.getNextDate(),
                reminder.getLastDate(),
                reminder.getType(),
                reminder.getDescription(),
                reminder.isPaused(),
                authorUserKey,
                reminder.isShowDescription(),
                reminder.isShowDate(),
                reminder.getDayOfWeek(),
                reminder.getDayNumber()
        );
    }

    @Override
    public void setReminderMacroPaused(int macroId) {
        dao.setPaused(macroId);
    }

    /**
     * Copying into HashSets drops duplicate keys and any list order before the sets are joined for
     * storage.
     */
    @Override
    public void updateReminderMacro(ReminderMacroParams reminder) {
        Set<String> userKeys = new HashSet<>(reminder.getUserKeys());
        Set<String> groups = new HashSet<>(reminder.getGroups());
        updateReminderMacro(
                reminder.getId(),
                userKeys,
                groups,
                reminder.getNextDate(),
                reminder.getLastDate(),
                reminder.getType(),
                reminder.getDescription(),
                reminder.isPaused(),
                reminder.isShowDescription(),
                reminder.isShowDate(),
                reminder.getAmount(),
                reminder.getDayOfWeek(),
                reminder.getDayNumber()
        );
    }

    /**
     * Null columns get fixed defaults: paused and showDate become false, amount becomes 1 and
     * description becomes the empty string. Users and groups are split with the same separators
     * used when storing, so a group name that contains "@%" comes back as two names.
     */
    private ReminderMacroParams toReminderMacroParams(ReminderMacroEntity entity) {
        return ReminderMacroParams.builder()
                .id(entity.getID())
                .pageId(entity.getPageId())
                .nextDate(entity.getNextDate())
                .lastDate(entity.getLastDate())
                .leftDays(entity.getLeftDays())
                .paused(Objects.nonNull(entity.getPaused()) && entity.getPaused())
                .type(entity.getType())
                .amount(Optional.ofNullable(entity.getAmount()).orElse(1))
                .dayOfWeek(entity.getDayOfWeek())
                .dayNumber(entity.getDayNumber())
                .author(entity.getAuthor())
                .userKeys(StringUtil.splitString(entity.getUsers(), USERS_SPLITTER))
                .groups(StringUtil.splitString(entity.getGroups(), GROUPS_SPLITTER))
                .description(Optional.ofNullable(entity.getDescription()).orElse(""))
                .showDescription(entity.getShowDesc())
                .showDate(Objects.nonNull(entity.getShowDate()) && entity.getShowDate())
                .build();
    }
}
