/*
 * Runs as a scheduled job that finds reminders whose next date has passed, moves them on and
 * notifies their recipients by mail and workbox notification. runJob pulls batches of up to LIMIT
 * reminders from ReminderMacroManager and passes each batch through ReminderMacroService, which
 * updates next dates and returns the ones to notify. Each of those is then handled in its own
 * transaction by remindUsers. remindUsers checks that the macro still exists in the stored content
 * of its page or comment. If it does, it gathers recipients from groups and user keys, renders the
 * description and hands off to MailSender and WorkboxManager; otherwise it pauses or deletes the
 * reminder.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.job;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroService;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.macro.reminder.mail.MailSender;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.tracking.dao.ReminderMacroUsageDao;
import com.norvonex.confluence.handy.macros.workbox.WorkboxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Send emails, add workbox notifications, make a reminder pause
 */
@Slf4j
@Component
public class ReminderJob implements JobRunner {
    /**
     * Batch size for each query: a batch of exactly this size makes runJob fetch again, and a
     * shorter one ends the loop.
     */
    private final static int LIMIT = 500;

    private final MailSender mailSender;
    private final ReminderMacroManager reminderMacroManager;
    private final UserAccessor userAccessor;
    private final StorageService storageService;
    private final LicenseManager licenseManager;
    private final TransactionTemplate transactionTemplate;
    private final ContentEntityManager contentEntityManager;
    private final WorkboxManager workboxManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final PageTemplateManager pageTemplateManager;
    private final ReminderMacroService reminderMacroService;
    private final ReminderMacroUsageDao reminderMacroUsageDao;

    public ReminderJob(final MailSender mailSender,
                       final ReminderMacroManager reminderMacroManager,
                       final UserAccessor userAccessor,
                       final StorageService storageService,
                       final LicenseManager licenseManager,
                       final TransactionTemplate transactionTemplate,
                       final WorkboxManager workboxManager,
                       final WikiStyleRenderer wikiStyleRenderer,
                       final PageTemplateManager pageTemplateManager,
                       @Qualifier("contentEntityManager") final ContentEntityManager contentEntityManager,
                       final ReminderMacroService reminderMacroService,
                       final ReminderMacroUsageDao reminderMacroUsageDao) {
        this.mailSender = mailSender;
        this.reminderMacroManager = reminderMacroManager;
        this.userAccessor = userAccessor;
        this.storageService = storageService;
        this.licenseManager = licenseManager;
        this.transactionTemplate = transactionTemplate;
        this.contentEntityManager = contentEntityManager;
        this.workboxManager = workboxManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.pageTemplateManager = pageTemplateManager;
        this.reminderMacroService = reminderMacroService;
        this.reminderMacroUsageDao = reminderMacroUsageDao;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull final JobRunnerRequest jobRunnerRequest) {
        log.debug("Handy Reminder Job started!");

        // With an inactive license the job returns before reading or updating any reminder.
        if (!licenseManager.isActive()) {
            return null;
        }
        log.debug("Handy Reminder - license active");

        List<ReminderMacroParams> reminders;
        // The loop condition reads the size of the list returned by
        // updateNextDateAndGetForNotifying, not the raw query result, so a full query batch of 500
        // that is reduced to, say, 480 for notifying ends the loop.
        do {
            reminders = reminderMacroManager.findActiveRemindersWithExpiredNextDate(LIMIT);
            reminders = reminderMacroService.updateNextDateAndGetForNotifying(reminders);
            log.debug("Handy Reminder -- reminderMacroEntities size = {}", reminders.size());
            for (ReminderMacroParams reminder : reminders) {
                log.debug("Handy Reminder -- entity, ID = {}, Page ID = {}", reminder.getId(), reminder.getPageId());
                // Each reminder runs in its own transaction, and remindUsers catches its own
                // exceptions, so one failing reminder does not stop the rest of the batch.
                transactionTemplate.execute(() -> this.remindUsers(reminder));
            }
        } while (reminders.size() == LIMIT);

        return null;
    }

    /**
     * This method checks if reminder macro is present on reminder page.
     * If macro is present - sends mails, adds workbox notifications, increase counter.
     * If macro was deleted or disabled - sets pause.
     */
    private Object remindUsers(ReminderMacroParams reminderMacroParams) {
        // we should not roll back if any exception will be thrown
        try {
            // ceo can be null when the content can no longer be loaded; the branches below turn
            // that case into deleting the reminder.
            ContentEntityObject ceo = contentEntityManager.getById(reminderMacroParams.getPageId());
            // checkIfMacroPresents returns false for null or deleted content, so page and the
            // rendering below are only used when the content exists.
            boolean isMacroPresent = checkIfMacroPresents(ceo, reminderMacroParams);
            AbstractPage page = getReminderMacroPage(ceo);
            int macroId = reminderMacroParams.getId();
            log.debug("Handy Reminder -- CEO == null {}.", ceo == null);
            log.debug("Handy Reminder -- isMacroPresent = {}.", isMacroPresent);

            if (isMacroPresent) {
                Set<ConfluenceUser> users = getConfluenceUsers(reminderMacroParams);
                // A reminder with no stored author passes a null author on to mail and
                // notification.
                ConfluenceUser author = reminderMacroParams.getAuthor() == null
                        ? null
                        : userAccessor.getUserByKey(new UserKey(reminderMacroParams.getAuthor()));
                // The description is wiki markup rendered to XHTML in the context of the page, and
                // that one result is shared by every recipient's mail and notification.
                String textHtml = wikiStyleRenderer.convertWikiToXHtml(new PageContext(page), reminderMacroParams.getDescription());
                log.debug("Handy Reminder -- macro present.");
                log.debug("Handy Reminder -- all users size = {}", users.size());
                log.debug("Handy Reminder -- author = {}", author);
                log.debug("Handy Reminder -- textHtml = {}", textHtml);
                sendMailAndAddNotification(page, macroId, users, author, textHtml);
            } else {
                log.debug("Handy Reminder -- macro is not present.");
                // Content that still exists, deleted or not, but no longer holds the macro only
                // pauses the reminder; content that cannot be loaded at all removes the reminder
                // record.
                if (ceo != null) {
                    log.debug("Handy Reminder -- ceo is NOT null, make a pause for entity");
                    reminderMacroManager.setReminderMacroPaused(macroId);
                } else {
                    log.debug("Handy Reminder -- ceo is null, delete reminder");
                    reminderMacroManager.deleteReminderMacro(macroId);
                }
            }
        } catch (Exception e) {
            // Because the exception stops here, the transaction template commits whatever was
            // written before the failure, for example the usage counter already increased before a
            // mail failed.
            log.error("Failed to send remind notification", e);
        }

        return null;
    }

    /**
     * Checks if reminder macro is present
     */
    private boolean checkIfMacroPresents(ContentEntityObject ceo, ReminderMacroParams macroParams) {
        // Deleted content counts as absent; the template lookup only logs and does not change the
        // result.
        if (ceo == null || ceo.isDeleted()) {
            if (ceo == null && pageTemplateManager.getPageTemplate(macroParams.getPageId()) != null) {
                log.debug("Handy Reminder -- pageTemplateManager.getPageTemplate(entity.getPageId()) != null.");
            }
            return false;
        }
        // Otherwise presence is decided by StorageService looking in the content's storage for the
        // macro with this reminder's id.
        return storageService.isReminderMacroPresentInContentStorage(ceo, macroParams.getId());
    }

    /**
     * Returns reminder page
     */
    private AbstractPage getReminderMacroPage(ContentEntityObject ceo) {

        // Pages are returned directly and comments resolve to their container cast to
        // AbstractPage; any other content type yields null.
        if (ceo instanceof AbstractPage) {
            log.debug("Handy Reminder -- AbstractPage");
            return (AbstractPage) ceo;
        }
        if (ceo instanceof Comment) {
            log.debug("Handy Reminder -- Comment");
            Comment comment = (Comment) ceo;
            log.debug("Handy Reminder -- Comment -> Page");
            return (AbstractPage) comment.getContainer();
        }
        return null;
    }

    /**
     * Creates a set of users. This set contains users extracted from userKeys and groups.
     */
    private Set<ConfluenceUser> getConfluenceUsers(ReminderMacroParams reminderMacroParams) {
        // The HashSet merges duplicates, so a user in two groups, or in a group and also in the
        // user keys, gets one mail and one notification.
        Set<ConfluenceUser> users = new HashSet<>();
        for (String group : reminderMacroParams.getGroups()) {
            for (ConfluenceUser user : userAccessor.getMembers(userAccessor.getGroup(group))) {
                users.add(user);
            }
        }
        log.debug("Handy Reminder -- users from groups size = {}", users.size());
        for (String key : reminderMacroParams.getUserKeys()) {
            // User keys that no longer resolve to a user are skipped rather than failing the
            // reminder.
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Sends mails, adds workbox notifications, increase counter
     */
    private void sendMailAndAddNotification(final AbstractPage page, final int macroId, final Set<ConfluenceUser> users,
                                            final ConfluenceUser author, final String textHtml) throws Exception {
        // The counter grows by the recipient count before anything is sent, so three recipients
        // add 3 even if the second mail throws.
        reminderMacroUsageDao.addRemindersNumber(users.size());
        // For each user the mail comes before the notification; an exception from either ends the
        // loop for the remaining users and is caught in remindUsers.
        for (ConfluenceUser user : users) {
            log.debug("Handy Reminder -- mailSender.send userKey = {}", user.getKey());
            mailSender.send(page, user, author, textHtml, macroId);
            log.debug("Handy Reminder -- workboxManager.addNotification userKey = {}", user.getKey());
            workboxManager.addReminderNotification(user, author, page, textHtml, macroId);
        }
    }
}
