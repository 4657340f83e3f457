/*
 * Guards reminder macro operations with checks on license state, the logged-in user, whether the
 * content exists, and the user's view or edit permission, then hands the data work to
 * ReminderMacroManager. A reminder row holds a single page id, so when a macro id turns up on
 * another page the code clones the reminder for that page. After content creation, StorageService
 * also rewrites the macro's id in the page storage to point at the clone. Results come back as
 * ServiceResult values carrying an error message, or as REST entities whose recipient list is
 * resolved through UserAccessor. updateNextDateAndGetForNotifying saves a batch of reminders and
 * returns the subset to be notified.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.impl;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroService;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderPreviewHelper;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;
import com.norvonex.confluence.handy.macros.rest.reminder.entity.ReminderMacroRestEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;
import com.norvonex.confluence.handy.macros.util.ContentEntityUtil;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultReminderMacroService implements ReminderMacroService {

    private final ConfluenceContentManager confluenceContentManager;
    private final LicenseManager licenseManager;
    private final HandyPermissionService handyPermissionService;
    private final ReminderMacroManager reminderMacroManager;
    private final UserAccessor userAccessor;
    private final StorageService storageService;

    @Override
    public void createReminderMacrosForCreatedContent(ContentEntityObject ceo) {
        // This runs once per reminder macro found in the content's storage. The id parameter is
        // parsed with Integer.parseInt, so a missing or non-numeric id throws
        // NumberFormatException. A reminder already bound to this content is left alone. One bound
        // to another page, or to no page at all (Objects.equals(null, id) is false), is cloned for
        // this content, and the macro's id in storage is switched to the clone's id, so the two
        // pages stop sharing one row.
        storageService.handleReminderMacroDefinition(ceo, macroDefinition -> {
            int reminderMacroId = Integer.parseInt(macroDefinition.getParameter("id"));
            long contentId = ceo.getId();
            log.debug("reminderMacroId = {}, pageId = {}.", reminderMacroId, contentId);
            reminderMacroManager
                    .getReminderMacroParams(reminderMacroId)
                    .filter(reminder -> !Objects.equals(reminder.getPageId(), contentId))
                    .ifPresent(reminder -> {
                        ConfluenceUser author = ContentEntityUtil.getContentCreator(ceo);
                        // With no known creator, the clone is stored with an empty author key.
                        String authorKey = Objects.nonNull(author) ? author.getKey().getStringValue() : "";
                        ReminderMacroParams clonedReminderMacro = reminderMacroManager.cloneReminderMacro(reminder, contentId, authorKey);
                        storageService.updateReminderId(contentId, Integer.toString(reminderMacroId), Integer.toString(clonedReminderMacro.getId()));
                    });
        });
    }

    /**
     * Returns the reminder itself when no page is given or when it already belongs to that page.
     * Otherwise it clones the reminder to pageId and keeps the original author, unless the caller
     * is anonymous, or the original page still exists and the caller cannot read it. A reminder
     * whose original page no longer exists is cloned without a permission check.
     */
    @Override
    public Optional<ReminderMacroParams> getGetReminderMacroOrCopy(int id, @Nullable Long pageId) {
        return reminderMacroManager
                .getReminderMacroParams(id)
                .map(reminder -> {
                    if (Objects.isNull(pageId)) {
                        return reminder;
                    }

                    if (Objects.nonNull(reminder.getPageId())) {
                        if (reminder.getPageId().equals(pageId)) {
                            return reminder;
                        } else if (!AuthenticatedUserUtil.getAuthenticatedUser().isPresent()) {
                            // Returning null from map turns the result into an empty Optional
                            // rather than an error.
                            return null;
                        } else if (confluenceContentManager.isContentPresent(reminder.getPageId()) && !handyPermissionService.hasCurrentUserContentReadPermission(reminder.getPageId())) {
                            return null;
                        }
                    }

                    return reminderMacroManager.cloneReminderMacro(reminder, pageId, reminder.getAuthor());
                });
    }

    @Override
    public ReminderMacroRestEntity getReminderMacroRestEntity(ReminderMacroParams reminderMacroParams) {
        List<UserRestEntity> userEntities = getUserEntities(reminderMacroParams.getUserKeys());
        return toReminderMacroRestEntity(reminderMacroParams, userEntities);
    }

    /**
     * User entities are built from the source's keys before cloning, and the clone is created with
     * the same keys, so the list matches it.
     */
    @Override
    public ReminderMacroRestEntity createCopyReminderMacroForPage(ReminderMacroParams reminder, long pageId) {
        List<UserRestEntity> userEntities = getUserEntities(reminder.getUserKeys());
        ReminderMacroParams copy = reminderMacroManager.cloneReminderMacro(reminder, pageId, reminder.getAuthor());
        return toReminderMacroRestEntity(copy, userEntities);
    }

    @Override
    public ServiceResult<ReminderMacroParams> validateAndCreateReminderMacroParams(
            @Nullable Long pageId,
            Set<String> userKeys,
            Set<String> groups,
            long nextDate,
            int type,
            String description,
            boolean paused,
            boolean showDesc,
            boolean showDate,
            @Nullable Integer dayOfWeek,
            @Nullable Integer dayNumber
    ) {
        // Each validate method checks the license first, so an inactive license refuses the call
        // before any lookup or permission check.
        if (!licenseManager.isActive()) return ServiceResult.ERROR("The license is not active");

        Optional<ConfluenceUser> authenticatedUser = AuthenticatedUserUtil.getAuthenticatedUser();
        if (!authenticatedUser.isPresent()) return ServiceResult.ERROR("Anonymous cannot create a new Reminder Macro");
        ConfluenceUser user = authenticatedUser.get();

        // The edit check applies only when the content exists, so for a page id that is not
        // present, creation goes ahead with no permission check.
        if (confluenceContentManager.isContentPresent(pageId) && !handyPermissionService.hasCurrentUserContentEditPermission(pageId)) {
            return ServiceResult.ERROR("No permitted");
        }

        String authorKey = user.getKey().getStringValue();
        // A reminder with no recipients is addressed to its creator. This adds to the caller's
        // set, so the set passed in must be mutable.
        if (userKeys.isEmpty() && groups.isEmpty()) {
            userKeys.add(authorKey);
        }

        // lastDate is always null for a newly created reminder.
        ReminderMacroParams reminderMacroParams = reminderMacroManager.createReminderMacroParams(
                pageId,
                userKeys,
                groups,
                nextDate,
                null,
                type,
                description,
                paused,
                authorKey,
                showDesc,
                showDate,
                dayOfWeek,
                dayNumber
        );

        return ServiceResult.SUCCESS(reminderMacroParams);
    }

    @Override
    public ServiceResult<Boolean> validateAndUpdateReminderMacro(
            @Nullable Long pageId,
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
        if (!licenseManager.isActive()) return ServiceResult.ERROR("The license is not active");

        Optional<ConfluenceUser> authenticatedUser = AuthenticatedUserUtil.getAuthenticatedUser();
        if (!authenticatedUser.isPresent()) return ServiceResult.ERROR("Anonymous cannot update Reminder Macro");
        ConfluenceUser user = authenticatedUser.get();

        // An amount of 0 or less is refused before any page lookup.
        if (amount < 1) {
            return ServiceResult.ERROR("The parameter amount should be positive.");
        }

        // A page id of null or 0 is treated as no page, and an update made that way is refused
        // once the stored row has a page. With a real page id, the row must be found under that id
        // and page, and the page must exist and be editable by the caller.
        if (pageId == null || pageId == 0) {
            if (reminderMacroManager.hasReminderMacroPageId(macroId)) {
                return ServiceResult.ERROR("Reminder Macro already has PageId.");
            }
        } else {
            Optional<ReminderMacroParams> reminderMacroParamsOptional = reminderMacroManager.getReminderMacroParams(macroId, pageId);
            if (!reminderMacroParamsOptional.isPresent()) {
                return ServiceResult.ERROR("Reminder Macro not found.");
            }

            if (!confluenceContentManager.isContentPresent(pageId)) {
                return ServiceResult.ERROR("Content is not found.");
            }

            if (!handyPermissionService.hasCurrentUserContentEditPermission(pageId)) {
                return ServiceResult.ERROR("You do not have a permission to edit a content.");
            }
        }

        if (userKeys.isEmpty() && groupNames.isEmpty()) {
            userKeys.add(user.getKey().getStringValue());
        }

        reminderMacroManager.updateReminderMacro(
                macroId,
                userKeys,
                groupNames,
                nextDate,
                lastDate,
                type,
                description,
                paused,
                showDesc,
                showDate,
                amount,
                dayOfWeek,
                dayNumber
        );

        return ServiceResult.SUCCESS(Boolean.TRUE);
    }

    /**
     * Permission is judged on the page id given by the caller, and the manager receives that same
     * page id along with the macro id.
     */
    @Override
    public ServiceResult<Boolean> validateAndUpdateNextDateAndPaused(int macroId, long pageId, long nextDate) {
        if (!licenseManager.isActive()) return ServiceResult.ERROR("The license is not active");

        Optional<ConfluenceUser> authenticatedUser = AuthenticatedUserUtil.getAuthenticatedUser();
        if (!authenticatedUser.isPresent()) return ServiceResult.ERROR("Anonymous cannot update Reminder Macro");

        if (!confluenceContentManager.isContentPresent(pageId)) {
            return ServiceResult.ERROR("Content is not found.");
        }

        if (!handyPermissionService.hasCurrentUserContentEditPermission(pageId)) {
            return ServiceResult.ERROR("You do not have a permission to edit a content.");
        }

        reminderMacroManager.updateNextDateAndPaused(macroId, pageId, nextDate);

        return ServiceResult.SUCCESS(Boolean.TRUE);
    }

    /**
     * Anonymous callers are allowed here, with user left null. Without a page id, the reminder is
     * returned as is if its own page, when it has one, exists and is readable. With a page id,
     * that page must first exist and be readable. A reminder already bound to it is returned
     * directly; otherwise the reminder's own page is checked the same way and a copy is made for
     * pageId. The bracketed numbers in the messages tell the failure points apart.
     */
    @Override
    public ServiceResult<ReminderMacroRestEntity> validateAndGetReminderMacroOrCopy(int macroId, @Nullable Long pageId) {
        if (!licenseManager.isActive()) return ServiceResult.ERROR("The license is not active");

        ConfluenceUser user = AuthenticatedUserUtil.getAuthenticatedUser().orElse(null);
        if (Objects.isNull(pageId)) {
            Optional<ReminderMacroParams> reminderOptional = reminderMacroManager.getReminderMacroParams(macroId);
            if (!reminderOptional.isPresent()) {
                return ServiceResult.ERROR("Reminder Macro does not exist.[1]");
            }

            ReminderMacroParams reminder = reminderOptional.get();
            Long reminderPageId = reminder.getPageId();
            if (Objects.nonNull(reminderPageId)) {
                if (!confluenceContentManager.isContentPresent(reminderPageId)) {
                    return ServiceResult.ERROR(String.format("Cannot get a content with ID = %d.[2]", reminderPageId));
                }

                if (!handyPermissionService.hasCurrentUserContentReadPermission(reminderPageId)) {
                    return ServiceResult.ERROR("You do not have a permission to view a content.[3]");
                }
            }

            return ServiceResult.SUCCESS(getReminderMacroRestEntity(reminder));
        }

        if (!confluenceContentManager.isContentPresent(pageId)) {
            return ServiceResult.ERROR(String.format("Cannot get a content with ID = %d.[4]", pageId));
        }

        if (!handyPermissionService.hasCurrentUserContentReadPermission(pageId)) {
            return ServiceResult.ERROR("You do not have a permission to view a content.[5]");
        }

        Optional<ReminderMacroParams> reminderOptional = reminderMacroManager.getReminderMacroParams(macroId, pageId);
        if (reminderOptional.isPresent()) {
            return ServiceResult.SUCCESS(getReminderMacroRestEntity(reminderOptional.get()));
        }

        // The first lookup needs both id and page; this second lookup by id alone finds the
        // reminder when it is bound elsewhere or to no page.
        reminderOptional = reminderMacroManager.getReminderMacroParams(macroId);
        if (!reminderOptional.isPresent()) {
            return ServiceResult.ERROR("Reminder Macro does not exist.[6]");
        }

        ReminderMacroParams reminder = reminderOptional.get();
        Long reminderPageId = reminder.getPageId();
        if (Objects.nonNull(reminderPageId)) {
            if (!confluenceContentManager.isContentPresent(reminderPageId)) {
                return ServiceResult.ERROR(String.format("Cannot get a content with ID = %d.[7]", reminderPageId));
            }

            if (!handyPermissionService.hasCurrentUserContentReadPermission(reminderPageId)) {
                return ServiceResult.ERROR("You do not have a permission to view a content.[8]");
            }
        }

        // The loaded params object is changed in place, so the copy is authored by the current
        // user, while an anonymous caller's copy keeps the original author.
        if (Objects.nonNull(user)) {
            reminder.setAuthor(user.getKey().getStringValue());
        }
        return ServiceResult.SUCCESS(createCopyReminderMacroForPage(reminder, pageId));
    }

    /**
     * Unlike the read path, cloning requires edit permission on both the source reminder's page
     * and the target page, each checked only when that page id is set. A null pageId yields an
     * unbound copy authored by the current user.
     */
    @Override
    public ServiceResult<ReminderMacroParams> validateAndCloneReminderMacro(int macroId, @Nullable Long pageId) {
        if (!licenseManager.isActive()) return ServiceResult.ERROR("The license is not active");

        Optional<ConfluenceUser> authenticatedUser = AuthenticatedUserUtil.getAuthenticatedUser();
        if (!authenticatedUser.isPresent()) return ServiceResult.ERROR("Anonymous cannot update Reminder Macro");

        Optional<ReminderMacroParams> reminderOptional = reminderMacroManager.getReminderMacroParams(macroId);
        if (!reminderOptional.isPresent()) {
            return ServiceResult.ERROR("Reminder Macro does not exist.[1]");
        }

        ConfluenceUser user = authenticatedUser.get();
        String userKey = user.getKey().getStringValue();

        ReminderMacroParams reminder = reminderOptional.get();
        Long reminderPageId = reminder.getPageId();
        if (Objects.nonNull(reminderPageId)) {
            if (!confluenceContentManager.isContentPresent(reminderPageId)) {
                return ServiceResult.ERROR(String.format("Cannot get a content with ID = %d.[2]", reminderPageId));
            }

            if (!handyPermissionService.hasCurrentUserContentEditPermission(reminderPageId)) {
                return ServiceResult.ERROR("You do not have a permission to edit a content.[3]");
            }
        }

        if (Objects.nonNull(pageId)) {
            if (!confluenceContentManager.isContentPresent(pageId)) {
                return ServiceResult.ERROR(String.format("Cannot get a content with ID = %d.[4]", pageId));
            }

            if (!handyPermissionService.hasCurrentUserContentEditPermission(pageId)) {
                return ServiceResult.ERROR("You do not have a permission to edit a content.[5]");
            }
        }

        return ServiceResult.SUCCESS(reminderMacroManager.cloneReminderMacro(reminder, pageId, userKey));
    }

    /**
     * Every reminder is saved back through the manager from its current params, whatever date is
     * computed. A reminder is added to the result, in input order, only when
     * ReminderPreviewHelper.getNextDate, given the current time, returns non-zero. For example,
     * three reminders where one yields 0 give a list of two.
     */
    @Override
    public List<ReminderMacroParams> updateNextDateAndGetForNotifying(List<ReminderMacroParams> reminders) {
        List<ReminderMacroParams> notifications = new ArrayList<>(reminders.size());
        for (ReminderMacroParams reminder : reminders) {
            long nextDate = ReminderPreviewHelper.getNextDate(reminder, System.currentTimeMillis());
            if (nextDate == 0L) {
                reminderMacroManager.updateReminderMacro(reminder);
            } else {
                reminderMacroManager.updateReminderMacro(reminder);
                notifications.add(reminder);
            }
        }

        return notifications;
    }

    /**
     * Keys that resolve to no user are dropped, so the list can be shorter than userKeys, and the
     * rest keep their order. Each entity carries the key, name, full name and profile picture URI.
     */
    private List<UserRestEntity> getUserEntities(List<String> userKeys) {
        return userKeys
                .stream()
                .map(userKey -> userAccessor.getUserByKey(new UserKey(userKey)))
                .filter(Objects::nonNull)
                .map(user -> new UserRestEntity(
                        user.getKey().getStringValue(),
                        user.getName(),
                        user.getFullName(),
                        userAccessor.getUserProfilePicture(user).getUriReference()))
                .collect(Collectors.toList());
    }

    /**
     * The license flag is read at the moment the entity is built, not taken from params.
     */
    private ReminderMacroRestEntity toReminderMacroRestEntity(ReminderMacroParams params, List<UserRestEntity> userEntities) {
        return new ReminderMacroRestEntity(
                licenseManager.isActive(),
                params.getId(),
                params.getNextDate(),
                params.getLastDate(),
                params.getType(),
                params.getAmount(),
                params.getDescription(),
                params.isPaused(),
                params.getGroups(),
                userEntities,
                params.isShowDescription(),
                params.isShowDate(),
                params.getDayOfWeek(),
                params.getDayNumber()
        );
    }
}
