/*
 * Declares write-only storage of notification records, one method per event type; each call
 * persists a record and returns nothing.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;

public interface NotificationDao {

    void createTalkPriorityNotification(PriorityChangeEvent priorityChangeEvent);
    void createTalkReplyLikeNotification(LikeReplyEvent likeReplyEvent);

    void createNewReplyNotification(NewReplyEvent event);
}
