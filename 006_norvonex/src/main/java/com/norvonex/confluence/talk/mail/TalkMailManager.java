/*
 * Turns batches of talk notifications into mail. New-reply notifications are grouped by page id,
 * and each watcher of the affected comments who may view them gets one mail per page, with one
 * batch per comment. A like notification goes to the liked reply's author, and a priority change
 * goes to each permitted watcher of the page and comment. Pages, comments and replies are reloaded
 * through PageManager and TalkManager, recipients come from MailWatcherHelper, and MailSender
 * builds the mail. Each page or notification is handled in its own try block, so a failure is
 * logged and the rest are still sent.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.notification.BatchedNotification;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.notification.TalkLikesReplyNotification;
import com.norvonex.confluence.talk.notification.TalkNewRepliesNotification;
import com.norvonex.confluence.talk.notification.TalkPriorityChangeNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TalkMailManager {
    private static final Logger log = LoggerFactory.getLogger(TalkMailManager.class);

    private PageManager pageManager;
    private MailReplyHelper mailReplyHelper;
    private MailWatcherHelper mailWatcherHelper;
    private MailSender mailSender;
    private TalkUserHelper userHelper;
    private TalkManager talkManager;
    private TalkPermissionManager permissionManager;

    public TalkMailManager(
            PageManager pageManager,
            MailReplyHelper mailReplyHelper,
            MailWatcherHelper mailWatcherHelper,
            MailSender mailSender,
            TalkUserHelper userHelper,
            TalkManager talkManager,
            TalkPermissionManager permissionManager
    ) {
        this.pageManager = pageManager;
        this.mailReplyHelper = mailReplyHelper;
        this.mailWatcherHelper = mailWatcherHelper;
        this.mailSender = mailSender;
        this.userHelper = userHelper;
        this.talkManager = talkManager;
        this.permissionManager = permissionManager;
    }

    public void sendRepliesNotifications(List<TalkNewRepliesNotification> notifications) {
        // Keyed by page id so that one page's notifications, possibly for several comments, end up
        // in a single mail per watcher. Within a page the input order is kept, but HashMap gives
        // no order between pages.
        Map<Long, List<TalkNewRepliesNotification>> notificationsMap = new HashMap<>();
        for (TalkNewRepliesNotification notification : notifications) {
            List<TalkNewRepliesNotification> pageNotifications = notificationsMap.get(notification.getEntityId());
            if (pageNotifications == null) {
                pageNotifications = new ArrayList<>();
            }
            pageNotifications.add(notification);
            notificationsMap.put(notification.getEntityId(), pageNotifications);
        }

        for (Map.Entry<Long, List<TalkNewRepliesNotification>> pageNotifications : notificationsMap.entrySet()) {
            sendNewReplyNotification(pageNotifications.getValue(), pageNotifications.getKey());
        }

    }

    /**
     * Each like is sent on its own, with no batching or grouping.
     */
    public void sendLikesNotifications(List<TalkLikesReplyNotification> notifications) {
        for (TalkLikesReplyNotification notification : notifications) {
            sendLikeReplyNotification(notification);
        }
    }

    public void sendPrioritiesNotifications(List<TalkPriorityChangeNotification> notifications) {
        for (TalkPriorityChangeNotification notification : notifications) {
            sendPrioritiesNotification(notification);
        }
    }

    /**
     * The recipient is the author of the liked reply, not the users who liked it. Those users'
     * keys are passed to the sender as content. If the page is gone, nothing is sent.
     */
    private void sendLikeReplyNotification(TalkLikesReplyNotification notification) {
        try {
            AbstractPage page = pageManager.getAbstractPage(notification.getEntityId());
            if (page == null) return;

            Comment comment = talkManager.getComment(page, notification.getCommentId());
            Reply reply = talkManager.getReplyById(page, comment.getId(), notification.getReplyId());

            ConfluenceUser user = userHelper.getUser(reply.getUserKey());

            // A null user means the author key no longer resolves to a user, so the mail is
            // dropped.
            if (user != null && permissionManager.hasTalkViewPermission(user, comment, page)) {
                mailSender.send(user, reply, notification.getUserKeys(), comment, page);
            }

        } catch (Exception e) {
            log.error("Unable to handle event in mail manager", e);
        }
    }

    private void sendPrioritiesNotification(TalkPriorityChangeNotification notification) {
        try {
            AbstractPage page = pageManager.getAbstractPage(notification.getEntityId());
            if (page == null) return;

            Comment comment = talkManager.getComment(page, notification.getCommentId());

            ConfluenceUser editor = userHelper.getUser(notification.getUserKey());
            // Read once per notification, because only the editor's own setting decides whether
            // the editor is mailed about their own change.
            boolean notifyEditor = userHelper.isNotificationOnMyActionsEnabled(editor);

            for (ConfluenceUser watcher : mailWatcherHelper.getWatchersForPageAndComment(page, comment)) {
                // A watcher is skipped if they may not view the comment, or if they are the editor
                // and the editor has not enabled mail on their own actions.
                if (!(permissionManager.hasTalkViewPermission(watcher, comment, page)) ||
                        !(notifyEditor || !watcher.equals(editor))) continue;

                mailSender.send(watcher, notification, editor, comment, page);
            }

        } catch (Exception e) {
            log.error("Unable to handle event in mail manager", e);
        }
    }

    /**
     * Collects per-watcher batches across every notification for this page, then sends one mail
     * per watcher.
     */
    private void sendNewReplyNotification(List<TalkNewRepliesNotification> notifications, Long entityId) {
        try {
            AbstractPage page = pageManager.getAbstractPage(entityId);
            if (page == null) return;

            // LinkedHashMap keeps watchers in the order they were first seen, and that becomes the
            // sending order.
            Map<ConfluenceUser, List<BatchedNotification>> userNotifcations = new LinkedHashMap<>();
            for (TalkNewRepliesNotification notification : notifications) {
                Comment comment = talkManager.getCommentWithAllStuff(page, String.valueOf(notification.getCommentId()));

                for (ConfluenceUser watcher : mailWatcherHelper.getWatchersForPageAndComment(page, comment)) {
                    if (!permissionManager.hasTalkViewPermission(watcher, comment, page)) continue;

                    List<ReplyEntity> allReplies = mailReplyHelper.getAllReplyEntities(page, comment, watcher);
                    List<ReplyEntity> newReplyEntities = getReplyEntitiesByIds(notification, allReplies);
                    // Unless the watcher wants mail about their own actions, their own replies are
                    // trimmed, so a watcher who only wrote the new replies gets no batch.
                    List<ReplyEntity> repliesToSend = userHelper.isNotificationOnMyActionsEnabled(watcher) ?
                            newReplyEntities : filterOwnReplies(newReplyEntities, watcher);

                    if (repliesToSend.size() > 0) {
                        List<BatchedNotification> batchedNotifications = userNotifcations.get(watcher);
                        if (batchedNotifications == null) batchedNotifications = new ArrayList<>();

                        // Locates the reply just before the first one being sent, assuming the new
                        // replies are the last entries of allReplies. Example: 10 replies, 3 new
                        // (indices 7 to 9), first sent is new index 1: 10 - 3 - 1 + 1 = 7, which
                        // is the first new reply.
                        int prevReplyIndex =
                                allReplies.size() - newReplyEntities.size() - 1 + newReplyEntities.indexOf(repliesToSend.get(0));
                        // A negative index means nothing precedes the first sent reply, so the
                        // batch has no previous reply.
                        ReplyEntity prevReply = (prevReplyIndex >= 0) ? allReplies.get(prevReplyIndex) : null;

                        batchedNotifications.add(new BatchedNotification(comment, prevReply, repliesToSend));
                        userNotifcations.put(watcher, batchedNotifications);
                    }
                }
            }
            for (Map.Entry<ConfluenceUser, List<BatchedNotification>> userNotification : userNotifcations.entrySet()) {
                mailSender.send(userNotification.getKey(), page, userNotification.getValue());
            }

        } catch (Exception e) {
            log.error("Unable to handle event in mention manager", e);
        }
    }

    /**
     * Returns the matching entities in allReplyEntities order, not in the order of the
     * notification's ids. Ids with no matching entity are left out.
     */
    private List<ReplyEntity> getReplyEntitiesByIds(TalkNewRepliesNotification notification,
                                                    List<ReplyEntity> allReplyEntities) {
        List<ReplyEntity> replyEntities = new ArrayList<>(notification.getReplyIds().size());

        for (ReplyEntity replyEntity : allReplyEntities) {
            if (notification.getReplyIds().contains(replyEntity.getId())) {
                replyEntities.add(replyEntity);
            }
        }

        return replyEntities;
    }

    /**
     * Drops the watcher's own replies at the start and end of the list but keeps those between
     * others' replies. Example: [own, A, own, B, own, own] gives [A, own, B].
     */
    private List<ReplyEntity> filterOwnReplies(List<ReplyEntity> replyEntities, ConfluenceUser watcher) {
        List<ReplyEntity> repliesWithoutOwn = new ArrayList<>();
        // Counts the own replies added since the last reply by someone else, so that the trailing
        // run can be cut off at the end.
        int lastOwnCount = 0;

        for (ReplyEntity replyEntity : replyEntities) {
            if (!replyEntity.getUserInfo().getKey().equals(userHelper.getKey(watcher))) {
                repliesWithoutOwn.add(replyEntity);
                lastOwnCount = 0;
            } else if (!repliesWithoutOwn.isEmpty()) {
                lastOwnCount++;
                repliesWithoutOwn.add(replyEntity);
            }
        }

        return repliesWithoutOwn.subList(0, repliesWithoutOwn.size() - lastOwnCount);
    }

}
