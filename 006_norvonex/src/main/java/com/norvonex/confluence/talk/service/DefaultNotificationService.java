/*
 * Queues talk notifications in ActiveObjects tables and hands them out in batches. The create
 * methods write one row per event through NotificationDao. Each get method reads every queued row
 * of its kind, groups or wraps the rows into notification objects, deletes the rows it read and
 * returns the objects, so a later call sees only rows queued after that read. delete drops the
 * queued new-reply rows of one talk.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.dao.NotificationDao;
import com.norvonex.confluence.talk.ao.entity.TalkPriorityNotification;
import com.norvonex.confluence.talk.ao.entity.TalkReplyLikeNotification;
import com.norvonex.confluence.talk.ao.entity.TalkReplyNotification;
import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;
import com.norvonex.confluence.talk.notification.TalkLikesReplyNotification;
import com.norvonex.confluence.talk.notification.TalkNewRepliesNotification;
import com.norvonex.confluence.talk.notification.TalkPriorityChangeNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationService implements NotificationService {

    private final ActiveObjects ao;

    private final NotificationDao notificationDao;

    public DefaultNotificationService(ActiveObjects ao, NotificationDao notificationDao) {
        this.ao = ao;
        this.notificationDao = notificationDao;
    }

    @Override
    public List<TalkNewRepliesNotification> getRepliesNotifications() {
        // Keyed by talk id, so all new replies in one talk fold into a single notification listing
        // their reply ids; the returned list follows HashMap order, not creation order.
        Map<String, TalkNewRepliesNotification> notificationMap = new HashMap<String, TalkNewRepliesNotification>();
        TalkNewRepliesNotification notification;
        TalkReplyNotification[] entities = ao.find(TalkReplyNotification.class);
        for (TalkReplyNotification entity : entities) {
            if (notificationMap.containsKey(entity.getTalkId())) {
                notification = notificationMap.get(entity.getTalkId());
            } else {
                notification = new TalkNewRepliesNotification(entity.getPageId(), entity.getTalkId());
                notificationMap.put(entity.getTalkId(), notification);
            }
            notification.addReplyId(entity.getReplyId());
        }
        // Deletes exactly the rows read above, so each queued reply is reported once.
        ao.delete(entities);
        return new ArrayList<TalkNewRepliesNotification>(notificationMap.values());
    }

    @Override
    public List<TalkLikesReplyNotification> getLikesNotifications() {
        Map<String, TalkLikesReplyNotification> notificationMap = new HashMap<String, TalkLikesReplyNotification>();
        TalkLikesReplyNotification notification;
        TalkReplyLikeNotification[] entities = ao.find(TalkReplyLikeNotification.class);
        for (TalkReplyLikeNotification entity : entities) {
            // Keyed by talk id plus reply id: rows (T1,5,u1), (T1,5,u2) and (T1,6,u1) give two
            // notifications, T1-5 listing users u1 and u2, and T1-6 listing u1.
            if (notificationMap.containsKey(getLikesNotificationKey(entity))) {
                notification = notificationMap.get(getLikesNotificationKey(entity));
            } else {
                notification = new TalkLikesReplyNotification(entity.getPageId(), entity.getTalkId(), entity.getReplyId());
                notificationMap.put(getLikesNotificationKey(entity), notification);
            }
            notification.addUserKey(entity.getUserKey());
        }
        ao.delete(entities);
        return new ArrayList<TalkLikesReplyNotification>(notificationMap.values());
    }

    @Override
    public List<TalkPriorityChangeNotification> getPrioritiesNotifications() {
        List<TalkPriorityChangeNotification> notifications = new ArrayList<TalkPriorityChangeNotification>();
        TalkPriorityNotification[] entities = ao.find(TalkPriorityNotification.class);
        for (TalkPriorityNotification entity : entities) {
            TalkPriorityChangeNotification notification = new TalkPriorityChangeNotification(
                    entity.getPageId(), entity.getTalkId(), entity.getOldPriority(), entity.getNewPriority(),
                    entity.getUserKey(), entity.getDate());
            notifications.add(notification);
        }
        ao.delete(entities);
        // Unlike the other two getters, this keeps one notification per row without grouping and
        // sorts the list by the notification type's own ordering.
        Collections.sort(notifications);
        return notifications;
    }

    @Override
    public void delete(String commentId) {
        // Removes only queued new-reply rows whose TALK_ID matches; pending like and priority rows
        // for that talk stay.
        ao.delete(ao.find(TalkReplyNotification.class, Query.select().where("TALK_ID = ?", commentId)));
    }

    @Override
    public void createTalkPriorityNotification(PriorityChangeEvent event) {
        notificationDao.createTalkPriorityNotification(event);
    }

    @Override
    public void createTalkReplyLikeNotification(LikeReplyEvent event) {
        // Only likes are queued; an unlike event records nothing and leaves any earlier queued
        // like row in place.
        if (event.isLiked()) {
            notificationDao.createTalkReplyLikeNotification(event);
        }
    }

    @Override
    public void createNewReplyNotification(NewReplyEvent event) {
        notificationDao.createNewReplyNotification(event);
    }

    /**
     * The hyphen separates talk id and reply id in the grouping key.
     */
    private String getLikesNotificationKey(TalkReplyLikeNotification notification) {
        return notification.getTalkId() + "-" + notification.getReplyId();
    }
}
