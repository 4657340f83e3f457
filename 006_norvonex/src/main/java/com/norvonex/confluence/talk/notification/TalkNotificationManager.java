/*
 * Forwards each talk event type to the matching NotificationService call and registers itself with
 * the publisher during construction. It keeps no state besides the service. The class carries the
 * Active Objects @Transactional annotation, which applies to these forwarding calls.
 */
package com.norvonex.confluence.talk.notification;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;
import com.norvonex.confluence.talk.event.TalkEventListener;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.service.NotificationService;

import org.springframework.stereotype.Component;

@Component
@Transactional
public class TalkNotificationManager implements TalkEventListener {

    private final NotificationService notificationService;

    /**
     * Registration happens after the service is assigned, so every event the publisher delivers
     * finds it set.
     */
    public TalkNotificationManager(TalkEventPublisher publisher, NotificationService notificationService) {
        this.notificationService = notificationService;
        publisher.register(this);
    }

    @Override
    public Integer getWeight() {
        // Weight is reported to the publisher; OldTalkNotificationManager comes right after it.
        return 20;
    }

    @Override
    public void handleNewReplyEvent(NewReplyEvent event) {
        notificationService.createNewReplyNotification(event);
    }

    @Override
    public void handleLikeReplyEvent(LikeReplyEvent event) {
        // Unlike OldTalkNotificationManager, this handler does no filtering: every like event
        // reaches the service, whether the reply was liked or unliked.
        notificationService.createTalkReplyLikeNotification(event);
    }

    @Override
    public void handlePriorityChangeEvent(PriorityChangeEvent event) {
        notificationService.createTalkPriorityNotification(event);
    }

}
