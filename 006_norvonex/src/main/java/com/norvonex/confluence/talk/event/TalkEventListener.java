/*
 * The contract for receiving talk events: all three handlers default to no-ops, so an
 * implementation overrides only the events it cares about.
 */
package com.norvonex.confluence.talk.event;

import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;

public interface TalkEventListener {

    default void handleNewReplyEvent(NewReplyEvent event) {}

    default void handleLikeReplyEvent(LikeReplyEvent event) {}

    default void handlePriorityChangeEvent(PriorityChangeEvent event) {}

    /**
     * DefaultTalkEventPublisher uses the weight as the sort key. Lower weights are called first,
     * and two listeners with the same weight cannot both register.
     */
    Integer getWeight();
}
