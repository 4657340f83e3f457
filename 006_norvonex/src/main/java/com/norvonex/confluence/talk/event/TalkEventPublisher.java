/*
 * Publishes the three talk event types and accepts the listeners that receive them. How delivery
 * is ordered is left to the implementation.
 */
package com.norvonex.confluence.talk.event;

import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;

public interface TalkEventPublisher {

    void publish(NewReplyEvent event);

    void publish(LikeReplyEvent event);

    void publish(PriorityChangeEvent event);

    void register(TalkEventListener listener);
}
