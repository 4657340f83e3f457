/*
 * When a reply is posted, subscribes the current user to the page if they can view the comment,
 * the notification manager reports them as not watching, and watch-my-actions is enabled for them.
 * The constructor registers the bean with TalkEventPublisher, which then calls
 * handleNewReplyEvent. Any exception in the handler is logged and swallowed, so it never reaches
 * the publisher.
 */
package com.norvonex.confluence.talk.watch;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.event.TalkEventListener;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TalkWatcherManager implements TalkEventListener {
    private static final Logger log = LoggerFactory.getLogger(TalkWatcherManager.class);

    private PageManager pageManager;
    private TalkPermissionManager permissionManager;
    private NotificationManager notificationManager;
    private TalkUserHelper userHelper;
    private TalkManager talkManager;

    public TalkWatcherManager(PageManager pageManager, TalkPermissionManager permissionManager,
                              NotificationManager notificationManager, TalkEventPublisher eventPublisher,
                              TalkUserHelper userHelper, TalkManager talkManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.notificationManager = notificationManager;
        this.userHelper = userHelper;
        this.talkManager = talkManager;
        // Registration happens in the constructor, so the listener is live as soon as Spring
        // builds the bean.
        eventPublisher.register(this);
    }

    @Override
    public void handleNewReplyEvent(NewReplyEvent event) {
        try {
            ConfluenceUser user = userHelper.getRemoteUser();
            // With no remote user there is nobody to subscribe, so the handler stops here.
            if (user == null) {
                return;
            }

            AbstractPage page = pageManager.getAbstractPage(event.getEntityId());
            Comment comment = talkManager.getComment(page, event.getCommentId());
            if (!permissionManager.hasTalkViewPermission(user, comment, page)) {
                return;
            }

            // The space argument is null, so only the page goes into the watch check. The watch is
            // added only when the user is not already watching and watch-my-actions is on.
            if (!notificationManager.isUserWatchingPageOrSpace(user, null, page) && userHelper.isWatchMyActionsEnabled(user)) {
                notificationManager.addContentNotification(user, page);
            }
        } catch (Exception e) {
            log.error("Unable to check up talk view permission", e);
        }
    }

    @Override
    public Integer getWeight() {
        // Returns 0 where TalkWorkboxManager returns 30; TalkEventPublisher decides how weights
        // order the listeners.
        return 0;
    }
}
