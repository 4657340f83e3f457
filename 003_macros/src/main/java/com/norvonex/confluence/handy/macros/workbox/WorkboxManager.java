/*
 * Builds a workbox notification for a reminder on a page and stores it for one user through the
 * local notification service. The author supplies the name in the metadata and the avatar icon,
 * the page supplies the title and link, and the reminder id both anchors the link and groups the
 * notification.
 */
package com.norvonex.confluence.handy.macros.workbox;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WorkboxManager {

    private final UserAccessor userAccessor;
    private final GlobalSettingsManager settingsManager;
    private final LocalNotificationService localNotificationService;

    public WorkboxManager(UserAccessor userAccessor, GlobalSettingsManager settingsManager, LocalNotificationService localNotificationService) {
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.localNotificationService = localNotificationService;
    }

    /**
     * Failures are logged and not propagated to the caller.
     */
    public void addReminderNotification(ConfluenceUser user, ConfluenceUser author, AbstractPage page, String desc, int id) {
        try {
            // Metadata holds the author's full name and the page title as JSON, turned into text
            // with toString below.
            ObjectNode metadata = new ObjectMapper().createObjectNode();
            metadata.put("user", author.getFullName());
            metadata.put("page", page.getTitle());
            Notification notification = new NotificationBuilder()
                    .application("com.norvonex.confluence.handy.macros.workbox")
                    .entity("reminder")
                    .action("view")
                    .itemTitle(page.getTitle())
                    .itemUrl(settingsManager.getGlobalSettings().getBaseUrl() + page.getUrlPath() + "#handy-reminder-" + id)
                    .iconUrl(settingsManager.getGlobalSettings().getBaseUrl() + userAccessor.getUserProfilePicture(author).getUriReference())
                    .description(desc)
                    .metadata(metadata.toString())
                    .groupingId(String.valueOf(id))
                    .createNotification();
            // get() waits for the asynchronous result, so a failure in the service surfaces here
            // and is caught and logged like any other.
            localNotificationService.createOrUpdate(user.getName(), notification).get();
        } catch (Exception e) {
            log.error("Unable to add 'handy reminder' to workbox", e);
        }
    }
}
