/*
 * Contract for notifications about talks of three kinds: new replies, likes on replies and
 * priority changes. Each kind is created from its own event object and listed on its own, and
 * delete takes a talk id. @Transactional makes each method run in an Active Objects transaction.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;
import com.norvonex.confluence.talk.notification.TalkLikesReplyNotification;
import com.norvonex.confluence.talk.notification.TalkNewRepliesNotification;
import com.norvonex.confluence.talk.notification.TalkPriorityChangeNotification;

import java.util.List;

@Transactional
public interface NotificationService {

    List<TalkNewRepliesNotification> getRepliesNotifications();

    List<TalkLikesReplyNotification> getLikesNotifications();

    List<TalkPriorityChangeNotification> getPrioritiesNotifications();

    void delete(String talkId);

    void createTalkPriorityNotification(PriorityChangeEvent information);

    void createTalkReplyLikeNotification(LikeReplyEvent information);

    void createNewReplyNotification(NewReplyEvent information);
}
