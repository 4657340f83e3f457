/*
 * Gathers everyone to notify about a comment by merging three sources into one set: the page's
 * watchers, watchers found for the page's space with a null type argument, and users resolved from
 * the comment's watcher keys. The space step runs only when the page has a space. The HashSet
 * means a user who watches in several ways appears only once, relying on ConfluenceUser equality.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class MailWatcherHelper {

    private NotificationManager notificationManager;
    private TalkUserHelper userHelper;

    public MailWatcherHelper(NotificationManager notificationManager, TalkUserHelper userHelper) {
        this.notificationManager = notificationManager;
        this.userHelper = userHelper;
    }

    public Collection<ConfluenceUser> getWatchersForPageAndComment(AbstractPage page, Comment comment) {
        Set<ConfluenceUser> watchers = new HashSet<ConfluenceUser>();
        //get watchers for page
        for (Notification notification : notificationManager.getNotificationsByContent(page)) {
            watchers.add(notification.getReceiver());
        }
        //get watchers for space
        Space space = page.getSpace();
        if (space != null) {
            for (Notification notification :
                    notificationManager.getNotificationsBySpaceAndType(space, null)) {
                watchers.add(notification.getReceiver());
            }
        }
        //get watchers for comment
        for (String user : comment.getWatchers()) {
            // Keys that no longer resolve give a null user, which is skipped.
            ConfluenceUser watcher = userHelper.getUser(user);
            if (watcher != null) {
                watchers.add(watcher);
            }
        }
        // The set itself is returned as a Collection, so the order of users is not defined.
        return watchers;
    }

}
