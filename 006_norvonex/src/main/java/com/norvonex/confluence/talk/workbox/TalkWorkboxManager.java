/*
 * Turns each new reply into workbox notifications for the people watching the page or comment. On
 * the event thread it loads the page, comment and reply, renders the reply through EntityHandler
 * and prepares one NotificationBuilder. A separate thread then opens a SAL transaction and sends a
 * notification to each watcher who passes the talk view check. The application id given to the
 * builder is the same id that WorkboxRegistrationProvider registers.
 */
package com.norvonex.confluence.talk.workbox;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.event.TalkEventListener;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.mail.MailWatcherHelper;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.mapper.EntityMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TalkWorkboxManager implements TalkEventListener {
    private static final Logger log = LoggerFactory.getLogger(TalkWorkboxManager.class);

    private TalkManager talkManager;
    private EntityHandler entityHandler;
    private PageManager pageManager;
    private MailWatcherHelper mailWatcherHelper;
    private SettingsManager settingsManager;
    private LocalNotificationService localNotificationService;
    private TalkUserHelper userHelper;
    private TalkPermissionManager permissionManager;
    private EntityMapper entityMapper;
    private TransactionTemplate transactionTemplate;

    public TalkWorkboxManager(TalkManager talkManager, EntityHandler entityHandler,
                              PageManager pageManager, MailWatcherHelper mailWatcherHelper,
                              SettingsManager settingsManager, LocalNotificationService localNotificationService,
                              TalkEventPublisher eventPublisher, TalkUserHelper userHelper,
                              TalkPermissionManager permissionManager, EntityMapper entityMapper, TransactionTemplate transactionTemplate) {
        this.talkManager = talkManager;
        this.entityHandler = entityHandler;
        this.pageManager = pageManager;
        this.mailWatcherHelper = mailWatcherHelper;
        this.settingsManager = settingsManager;
        this.localNotificationService = localNotificationService;
        this.userHelper = userHelper;
        this.permissionManager = permissionManager;
        this.entityMapper = entityMapper;
        this.transactionTemplate = transactionTemplate;
        eventPublisher.register(this);
    }

    @Override
    public void handleNewReplyEvent(NewReplyEvent event) {
        try {
            AbstractPage page = pageManager.getAbstractPage(event.getEntityId());
            // A page id that resolves to nothing ends here, and no thread is started.
            if (page == null) {
                return;
            }

            ConfluenceUser user = userHelper.getRemoteUser();
            Comment comment = talkManager.getComment(page, event.getCommentId());
            Reply reply = talkManager.getReplyById(page, event.getCommentId(), event.getReplyId());
            // The rendered ReplyEntity supplies the author's avatar, username and HTML text that
            // the builder uses below.
            ReplyEntity replyEntity = entityHandler.handleReply(comment, reply, user, page);

            // One builder serves every watcher. The link is the base URL, then the page path, then
            // "#link-" and the comment id, so comment 42 ends in "#link-42". groupingId is also
            // the comment id, so replies to the same comment share a group.
            NotificationBuilder builder = new NotificationBuilder()
                    .application("com.norvonex.confluence.talk.workbox")
                    .entity("reply")
                    .action("view")
                    .itemTitle(page.getTitle())
                    .itemUrl(settingsManager.getGlobalSettings().getBaseUrl() + page.getUrlPath() + "#link-" + event.getCommentId())
                    .iconUrl(replyEntity.getUserInfo().getProfilePicturePath())
                    .description(replyEntity.getHtmlText())
                    .metadata(entityMapper.createWorkboxMetadata(page.getTitle(), replyEntity.getUserInfo().getUsername()))
                    .groupingId(event.getCommentId());

            // Sending runs on a new thread, so the event handler returns without waiting on any
            // createOrUpdate. That thread has no transaction of its own, which is why
            // transactionTemplate wraps the loop. page, comment, reply and builder are captured
            // from this call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transactionTemplate.execute(new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction() {
                            for (ConfluenceUser watcher : mailWatcherHelper.getWatchersForPageAndComment(page, comment)) {
                                if (permissionManager.hasTalkViewPermission(watcher, comment, page)) {
                                    // The builder is reused, so read is set again for each
                                    // watcher. It is true only when the watcher's key equals the
                                    // reply author's key, so the author's own copy arrives already
                                    // read.
                                    Notification notification = builder
                                            .read(userHelper.getKey(watcher).equals(reply.getUserKey()))
                                            .createNotification();
                                    try {
                                        // get() blocks until this watcher's notification is
                                        // stored. A failure is logged, and the loop moves on to
                                        // the next watcher.
                                        localNotificationService.createOrUpdate(watcher.getName(), notification).get();
                                    } catch (Exception e) {
                                        log.error("Unable to put the new 'talk notifications' to workbox", e);
                                    }
                                }
                            }
                            return null;
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            // Reached only for failures before the thread starts; errors thrown inside the started
            // thread never come back here.
            log.error("Unable to put the new 'talk notifications' to workbox", e);
        }
    }

    @Override
    public Integer getWeight() {
        // Weight 30, versus 0 for TalkWatcherManager.
        return 30;
    }

}
