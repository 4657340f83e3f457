/*
 * Persists three kinds of notification record through Active Objects, creating one row for each
 * call. Each method copies fields from an event object into named columns with DBParam and creates
 * the row in a single call. Nothing is read back or returned. The only shared state is the
 * injected ActiveObjects instance, and the methods need no call order.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkPriorityNotification;
import com.norvonex.confluence.talk.ao.entity.TalkReplyLikeNotification;
import com.norvonex.confluence.talk.ao.entity.TalkReplyNotification;
import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationDao implements NotificationDao {
    /**
     * Shared by all three methods; each create call is independent, so nothing else in the
     * instance changes between calls.
     */
    private final ActiveObjects ao;

    public DefaultNotificationDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void createTalkPriorityNotification(PriorityChangeEvent priorityChangeEvent) {
        // The string keys are database column names, not Java property names; six columns are
        // filled, including the old and new priority and the event time.
        ao.create(TalkPriorityNotification.class,
                new DBParam("PAGE_ID", priorityChangeEvent.getEntityId()),
                new DBParam("TALK_ID", priorityChangeEvent.getCommentId()),
                new DBParam("OLD_PRIORITY", priorityChangeEvent.getOldPriority()),
                new DBParam("NEW_PRIORITY", priorityChangeEvent.getNewPriority()),
                new DBParam("DATE", priorityChangeEvent.getTime()),
                new DBParam("USER_KEY", priorityChangeEvent.getUserKey()));
    }

    @Override
    public void createTalkReplyLikeNotification(LikeReplyEvent likeReplyEvent) {
        // Unlike the priority record, no time is written here; only page, talk, reply and the
        // liking user's key are stored.
        ao.create(TalkReplyLikeNotification.class,
                new DBParam("PAGE_ID", likeReplyEvent.getEntityId()),
                new DBParam("TALK_ID", likeReplyEvent.getCommentId()),
                new DBParam("REPLY_ID", likeReplyEvent.getReplyId()),
                new DBParam("USER_KEY", likeReplyEvent.getUserKey()));
    }

    @Override
    public void createNewReplyNotification(NewReplyEvent event) {
        // Stores only the page, talk and reply identifiers; no user key or time is recorded for a
        // new reply.
        ao.create(TalkReplyNotification.class,
                new DBParam("PAGE_ID", event.getEntityId()),
                new DBParam("TALK_ID", event.getCommentId()),
                new DBParam("REPLY_ID", event.getReplyId()));
    }
}
