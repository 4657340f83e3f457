/*
 * Creates My Work (workbox) notifications that tell a user about a quiz or course page, using
 * injected Confluence services. The two public methods differ only in the entity type and view
 * action path they pass to one private builder. That builder collects the author's name and the
 * page title as metadata, and builds an encrypted link to the view action from the page, user and
 * record ids. It renders the description from wiki markup, then stores the notification for the
 * recipient and waits for the service to finish. Any failure is logged and swallowed, so callers
 * never see an error.
 */
package com.norvonex.confluence.quiz.workbox;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.renderer.WikiStyleRenderer;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkboxManager {

    private static final Logger log = LoggerFactory.getLogger(WorkboxManager.class);

    private UserAccessor userAccessor;
    private SettingsManager settingsManager;
    private LocalNotificationService localNotificationService;
    private WikiStyleRenderer wikiStyleRenderer;

    public WorkboxManager(final UserAccessor userAccessor,
                          final SettingsManager settingsManager,
                          final LocalNotificationService localNotificationService,
                          final WikiStyleRenderer wikiStyleRenderer) {
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.localNotificationService = localNotificationService;
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * user receives the notification and author is shown as its sender. The link opens the quiz
     * test view.
     */
    public void addQuizNotification(final ConfluenceUser user,
                                    final ConfluenceUser author,
                                    final AbstractPage page,
                                    final int userId,
                                    final int authorId,
                                    final int recordId,
                                    final String desc) {
        addNotification(user, author, page, userId, authorId, recordId, desc, "quiz", "/quiz/test/view.action");
    }

    /**
     * Same as addQuizNotification, except that the link opens the course view and the course
     * workbox application is used.
     */
    public void addCourseNotification(final ConfluenceUser user,
                                      final ConfluenceUser author,
                                      final AbstractPage page,
                                      final int userId,
                                      final int authorId,
                                      final int recordId,
                                      final String desc) {
        addNotification(user, author, page, userId, authorId, recordId, desc, "course", "/quiz/course/view.action");
    }

    /**
     * type picks the registered application name and also becomes the entity. Any value other than
     * "quiz" falls back to the course application. url is a path appended to the global base URL.
     */
    private void addNotification(final ConfluenceUser user,
                                 final ConfluenceUser author,
                                 final AbstractPage page,
                                 final int userId,
                                 final int authorId,
                                 final int recordId,
                                 final String desc,
                                 final String type,
                                 final String url) {
        try {
            // Extra data stored with the notification: the author's full name and the page title.
            final ObjectNode metadata = new ObjectMapper().createObjectNode();
            metadata.put("user", author.getFullName());
            metadata.put("page", page.getTitle());
            final Notification notification = new NotificationBuilder()
                    .application(type.equals("quiz") ? "com.norvonex.confluence.quiz.workbox" : "com.norvonex.confluence.quiz.course.workbox")
                    .entity(type)
                    .action("view")
                    .read(user.getKey().equals(author.getKey()))
                    .itemTitle(page.getTitle())
                    .itemUrl(settingsManager.getGlobalSettings().getBaseUrl() + url + "?qsd=" + GeneralUtil
                            .urlEncode(QuizEncrypter.encrypt(new MailParams(page.getId(), userId, authorId, user.getKey()
                                    .getStringValue(), recordId))))
                    .iconUrl(settingsManager.getGlobalSettings().getBaseUrl() + userAccessor.getUserProfilePicture(author)
                            .getDownloadPath())
                    .description(wikiStyleRenderer.convertWikiToXHtml(new PageContext(page), desc))
                    .metadata(metadata)
                    .groupingId(String.valueOf(recordId))
                    .createNotification();
            // Stored under the recipient's user name. get() blocks until the service finishes, so
            // a failed store surfaces here as an exception.
            localNotificationService.createOrUpdate(user.getName(), notification).get();
        } catch (Exception e) {
            log.error("Unable to put the new 'quiz notifications' to workbox", e);
        }
    }
}
