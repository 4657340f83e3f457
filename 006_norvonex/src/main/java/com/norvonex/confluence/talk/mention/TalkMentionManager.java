/*
 * Reacts to new replies by making mentioned users watch the page. The constructor registers the
 * instance with the event publisher. On each new-reply event it loads the page, comment and reply,
 * then extracts mention names from the reply text. Each name that resolves to a user who can view
 * this comment gets a page watch, unless that user already watches the page or its space.
 */
package com.norvonex.confluence.talk.mention;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.event.TalkEventListener;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TalkMentionManager implements TalkEventListener {
    private TalkManager talkManager;
    private NotificationManager notificationManager;
    private TalkUserHelper userHelper;
    private PageManager pageManager;
    private TalkPermissionManager permissionManager;

    public TalkMentionManager(TalkManager talkManager,
                              NotificationManager notificationManager,
                              TalkUserHelper userHelper,
                              TalkEventPublisher eventPublisher,
                              PageManager pageManager,
                              TalkPermissionManager permissionManager) {
        this.talkManager = talkManager;
        this.notificationManager = notificationManager;
        this.userHelper = userHelper;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        // Registration happens during construction, so the listener is active as soon as the
        // component is created, with no separate start call.
        eventPublisher.register(this);
    }

    @Override
    public void handleNewReplyEvent(NewReplyEvent event) {
        AbstractPage page = pageManager.getAbstractPage(event.getEntityId());
        Comment comment = talkManager.getComment(page, event.getCommentId());
        Reply reply = talkManager.getReplyById(page, event.getCommentId(), event.getReplyId());
        // Mentions hold usernames rather than keys, which is why each one is resolved with
        // getUserByName below.
        Set<String> mentions = TalkMentionFinder.getMentionedUsers(reply.getText());

        // Mentioned users who can see the talk start watching the page
        for (String mention : mentions) {
            ConfluenceUser user = userHelper.getUserByName(mention);
            // Names matching no user are skipped. The next check reuses the comment-level view
            // rule, so users outside a restricted comment's groups and user list are not
            // subscribed even when mentioned.
            if (user != null) {
                // first check permissions
                if (permissionManager.hasTalkViewPermission(user, comment, page)) {
                    // Users already watching the page or its space are left alone, so the same
                    // user is not given a second watch.
                    if (!notificationManager.isUserWatchingPageOrSpace(user, null, page))
                        notificationManager.addContentNotification(user, page);
                }
            }
        }
    }

    @Override
    public Integer getWeight() {
        // Fixed weight that this listener reports to the event publisher.
        return 10;
    }
}
