/*
 * Delivers talk events to registered listeners in the order of their weights. Listeners are kept
 * in a set sorted by weight, and each publish overload loops over that set, calling the matching
 * handler method on every listener in turn.
 */
package com.norvonex.confluence.talk.event;

import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkEventPublisher implements TalkEventPublisher {

    private Set<TalkEventListener> listeners;

    public DefaultTalkEventPublisher() {
        // The set orders listeners by ascending weight, so weights 5 and 10 run the 5 listener
        // first. A TreeSet treats a comparator result of 0 as a duplicate, so a listener whose
        // weight equals one already registered is not added.
        listeners = new TreeSet<>((Comparator<TalkEventListener>) (o1, o2) -> o1.getWeight() - o2.getWeight());
    }

    @Override
    public void publish(NewReplyEvent event) {
        for (TalkEventListener listener : listeners) {
            listener.handleNewReplyEvent(event);
        }
    }

    @Override
    public void publish(LikeReplyEvent event) {
        for (TalkEventListener listener : listeners) {
            listener.handleLikeReplyEvent(event);
        }
    }

    @Override
    public void publish(PriorityChangeEvent event) {
        for (TalkEventListener listener : listeners) {
            listener.handlePriorityChangeEvent(event);
        }
    }

    @Override
    public void register(TalkEventListener listener) {
        // Set semantics apply here: the call is ignored when the weight is already taken, and
        // nothing reports it.
        listeners.add(listener);
    }
}
