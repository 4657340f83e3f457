/*
 * Listens for talk events and keeps one XML record per key in the persistence manager. New-reply
 * events add reply ids to a record for the comment, and like events add user keys to a record for
 * the reply. Each priority change is written under its own key. Every handler builds a key and a
 * default record. addNotification then reads the stored XML, deserializes it or falls back to the
 * default, applies the handler's change and writes the re-serialized result back. The handlers are
 * synchronized, so the read and write of two events on this instance do not interleave.
 */
package com.norvonex.confluence.talk.notification;

import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;
import com.norvonex.confluence.talk.event.TalkEventListener;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.manager.JAXBHelper;

import java.util.function.Function;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OldTalkNotificationManager implements TalkEventListener {

    private static final Logger log = LoggerFactory.getLogger(OldTalkNotificationManager.class);

    /**
     * The prefixes keep the three record kinds apart in the persistence manager's shared key
     * space. For example, comment "c1" maps to the key "talk-notification-c1".
     */
    private static final String REPLIES_NOTIFICATION_PREFIX = "talk-notification-";
    private static final String LIKES_REPLY_NOTIFICATION_PREFIX = "talk-reply-likes-notification-";
    private static final String PRIORITY_CHANGE_NOTIFICATION_PREFIX = "talk-priority-change-notification-";

    private TalkNotificationPersistenceManager persistenceManager;
    private JAXBHelper<TalkNewRepliesNotification> repliesNotificationJAXB;
    private JAXBHelper<TalkLikesReplyNotification> likesNotificationJAXB;
    private JAXBHelper<TalkPriorityChangeNotification> prioritiesNotificationJAXB;

    /**
     * Creating the JAXB helpers can throw JAXBException, and that fails construction of the bean.
     * Registration comes last, so the publisher only receives a fully assigned listener.
     */
    public OldTalkNotificationManager(TalkEventPublisher publisher, TalkNotificationPersistenceManager persistenceManager) throws JAXBException {
        this.persistenceManager = persistenceManager;
        this.repliesNotificationJAXB = new JAXBHelper<>(TalkNewRepliesNotification.class);
        this.likesNotificationJAXB = new JAXBHelper<>(TalkLikesReplyNotification.class);
        this.prioritiesNotificationJAXB = new JAXBHelper<>(TalkPriorityChangeNotification.class);
        publisher.register(this);
    }

    @Override
    public synchronized void handleNewReplyEvent(NewReplyEvent event) {
        // The default record is built for every event but is used only when nothing usable is
        // stored. The function appends the reply id, so repeated events for one comment grow the
        // same stored list.
        addNotification(
                getRepliesNotificationKey(event.getCommentId()),
                repliesNotificationJAXB,
                new TalkNewRepliesNotification(event.getEntityId(), event.getCommentId()),
                notification -> {
                    notification.addReplyId(event.getReplyId());
                    return notification;
                }
        );
    }

    @Override
    public synchronized void handleLikeReplyEvent(LikeReplyEvent event) {
        // Only likes are recorded. An unlike event leaves the stored record as it is.
        if (event.isLiked()) {
            addNotification(
                    getLikesNotificationKey(event.getCommentId(), event.getReplyId()),
                    likesNotificationJAXB,
                    new TalkLikesReplyNotification(event.getEntityId(), event.getCommentId(), event.getReplyId()),
                    notification -> {
                        // User keys go into a set, so the same user liking the same reply twice is
                        // stored once.
                        notification.addUserKey(event.getUserKey());
                        return notification;
                    }
            );
        }
    }

    @Override
    public synchronized void handlePriorityChangeEvent(PriorityChangeEvent event) {
        // The key joins the comment id and the event time. For example, comment "c1" with time
        // 1700 gives "talk-priority-change-notification-c11700". Each change therefore gets its
        // own record, and nothing stored is read; the three-argument overload simply writes the
        // new record.
        addNotification(
                getPrioritiesNotificationKey(event.getCommentId() + event.getTime()),
                prioritiesNotificationJAXB,
                new TalkPriorityChangeNotification(
                        event.getEntityId(),
                        event.getCommentId(),
                        event.getOldPriority(),
                        event.getNewPriority(),
                        event.getUserKey(),
                        event.getTime())
        );
    }

    @Override
    public Integer getWeight() {
        // Right after TalkNotificationManager (20): weights must be unique, or the publisher drops the listener.
        return 21;
    }

    /**
     * Read-modify-write. The persistence manager returns the stored XML for the key and
     * deserialize turns it into T; a null result means the default record is used. The nested
     * write handles its own errors, so this catch only sees deserialization failures. Such a
     * failure is logged, the event is dropped and the stored value stays unchanged.
     */
    private <T> void addNotification(String key, JAXBHelper<T> jaxbHelper,
                                     T defaultValue, Function<T, T> function) {
        try {
            T notification = jaxbHelper.deserialize(persistenceManager.getValue(key));
            if (notification == null) {
                notification = defaultValue;
            }
            addNotification(key, jaxbHelper, function.apply(notification));
        } catch (JAXBException e) {
            log.error("Unable to handle event in notification manager", e);
        }
    }

    /**
     * Despite the parameter name, defaultValue here is the finished record to write, and it
     * replaces any earlier value under the key. A serialization error is logged and nothing is
     * written.
     */
    private <T> void addNotification(String key, JAXBHelper<T> jaxbHelper, T defaultValue) {
        try {
            persistenceManager.setValue(key, jaxbHelper.serialize(defaultValue));
        } catch (JAXBException e) {
            log.error("Unable to handle event in notification manager", e);
        }
    }

    private String getRepliesNotificationKey(String commentId) {
        return REPLIES_NOTIFICATION_PREFIX + commentId;
    }

    /**
     * Likes are keyed per reply. For example, comment "c1" and reply 3 give
     * "talk-reply-likes-notification-c1-3", and a null replyId is rendered as "null".
     */
    private String getLikesNotificationKey(String commentId, Integer replyId) {
        return LIKES_REPLY_NOTIFICATION_PREFIX + commentId + "-" + replyId;
    }

    /**
     * The only caller passes the comment id already joined with the event time, not a bare comment
     * id.
     */
    private String getPrioritiesNotificationKey(String commentId) {
        return PRIORITY_CHANGE_NOTIFICATION_PREFIX + commentId;
    }

}
