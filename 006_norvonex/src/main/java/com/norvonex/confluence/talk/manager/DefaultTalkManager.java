package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.ao.service.TalkCommentService;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.event.LikeReplyEvent;
import com.norvonex.confluence.talk.entity.event.NewReplyEvent;
import com.norvonex.confluence.talk.entity.event.PriorityChangeEvent;
import com.norvonex.confluence.talk.event.TalkEventPublisher;
import com.norvonex.confluence.talk.service.NotificationService;
import com.norvonex.confluence.talk.service.ReplyService;
import com.norvonex.confluence.talk.service.TalkFavoritesService;
import com.norvonex.confluence.talk.service.TalkResolvedPageService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultTalkManager implements TalkManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultTalkManager.class);

    private TalkPersistenceManager persistenceManager;
    private TalkEventPublisher eventPublisher;
    private TalkFavoritesService favoritesService;
    private TalkResolvedPageService resolvedPageService;
    private TalkCommentService talkCommentService;
    private ReplyService replyService;
    private NotificationService notificationService;

    private JAXBHelper<Reply> replyJAXB;
    private JAXBHelper<Comment> commentJAXB;

    public DefaultTalkManager(
            TalkPersistenceManager persistenceManager,
            TalkEventPublisher eventPublisher,
            TalkFavoritesService favoritesService,
            TalkResolvedPageService resolvedPageService,
            TalkCommentService talkCommentService,
            ReplyService replyService,
            NotificationService notificationService
    ) throws JAXBException {
        this.persistenceManager = persistenceManager;
        this.eventPublisher = eventPublisher;
        this.favoritesService = favoritesService;
        this.resolvedPageService = resolvedPageService;
        this.talkCommentService = talkCommentService;
        this.replyService = replyService;
        this.notificationService = notificationService;

        replyJAXB = new JAXBHelper<>(Reply.class);
        commentJAXB = new JAXBHelper<>(Comment.class);
    }

    @Override
    public Comment getCommentWithAllStuff(ContentEntityObject entity, String commentId) {
        Comment comment = getComment(entity, commentId);
        if (comment != null) comment.init();
        return comment;
    }

    @Override
    public Reply getReplyById(ContentEntityObject entity, String commentId, Integer replyId) {
        TalkReply talkReply = replyService.getReply(commentId, replyId);
        if (talkReply == null) {
            trySilentMigration(entity, commentId);
            talkReply = replyService.getReply(commentId, replyId);
        }
        return new Reply(talkReply);
    }

    @Override
    public String saveComment(ContentEntityObject entity, Comment comment, Reply firstReply) {
        String talkId = talkCommentService.createComment(comment, Collections.singletonList(firstReply));
        if (!comment.isDraft()) {
            eventPublisher.publish(new NewReplyEvent(entity.getId(), talkId, firstReply.getId()));
        }

        return talkId;
    }

    @Override
    public void deleteComment(String commentId) {
        talkCommentService.deleteComment(commentId);
        notificationService.delete(commentId);
    }

    @Override
    public void removeCommentDraft(ContentEntityObject entity, String commentId) {
        if (!talkCommentService.removeDraft(commentId)) {
            trySilentMigration(entity, commentId);
            talkCommentService.removeDraft(commentId);
        }
        updateComment(new Comment(commentId));

        // the comment is no longer a draft, so announce all of its replies
        TalkReply[] replies = replyService.getTalkReplies(commentId);
        for (TalkReply reply : replies) {
            eventPublisher.publish(new NewReplyEvent(entity.getId(), commentId, reply.getReplyId()));
        }
    }

    @Override
    public void resolveComment(ContentEntityObject entity, String commentId, Reply lastReply, long pageHistoryId, long pageId, Boolean resolvedInEditor, Integer suggestionStatus) {
        if (!talkCommentService.resolve(commentId, pageHistoryId, pageId, resolvedInEditor, lastReply, suggestionStatus)) {
            trySilentMigration(entity, commentId);
            talkCommentService.resolve(commentId, pageHistoryId, pageId, resolvedInEditor, lastReply);
        }
        addReply(entity, commentId, lastReply);
        resolvedPageService.set(pageId, commentId, suggestionStatus);
    }

    @Override
    public void archiveComment(ContentEntityObject entity, String commentId, Reply lastReply, Boolean archive) {
        if (!talkCommentService.setArchivedState(commentId, archive)) {
            trySilentMigration(entity, commentId);
            talkCommentService.setArchivedState(commentId, archive);
        }
        addReply(entity, commentId, lastReply);
    }

    @Override
    public Reply addReply(ContentEntityObject entity, String commentId, Reply reply) {
        Comment comment = getComment(entity, commentId);
        return addReply(entity, comment, reply);
    }

    @Override
    public Reply addReply(ContentEntityObject entity, Comment comment, Reply reply) {
        reply.setId(replyService.getTalkRepliesCount(comment.getId()) + 1);
        normalizeReplyText(reply);
        talkCommentService.createReply(reply, comment.getId());
        updateComment(comment);
        if (!comment.isDraft()) {
            eventPublisher.publish(new NewReplyEvent(entity.getId(), comment.getId(), reply.getId()));
        }
        return reply;
    }

    @Override
    public void deleteReply(ContentEntityObject entity, String commentId, Integer replyId) {
        if (!replyService.deleteReply(commentId, replyId)) {
            trySilentMigration(entity, commentId);
            replyService.deleteReply(commentId, replyId);
        }
        updateComment(new Comment(commentId));
    }

    @Override
    public void updateReply(ContentEntityObject entity, String commentId, Reply reply) {
        normalizeReplyText(reply);
        if (!replyService.updateReply(commentId, reply.getId(), reply.getText())) {
            trySilentMigration(entity, commentId);
            replyService.updateReply(commentId, reply.getId(), reply.getText());
        }
    }

    @Override
    public void likeReply(ContentEntityObject entity, Comment comment, Reply reply, String userKey) {
        Boolean liked = replyService.likeReply(comment.getId(), reply.getId(), userKey);
        if (liked == null) {
            trySilentMigration(entity, comment.getId());
            liked = replyService.likeReply(comment.getId(), reply.getId(), userKey);
        }
        reply.like(userKey);

        // only notify when the reply has an author
        if (!StringUtils.defaultString(reply.getUserKey()).isEmpty()) {
            eventPublisher.publish(new LikeReplyEvent(reply.getId(), entity.getId(), comment.getId(), liked, userKey));
        }
    }

    @Override
    public void updateComment(Comment comment) {
        comment.setLastUpdate(new Date().getTime());
        talkCommentService.updateCommentDate(comment);
        favoritesService.updateFavorite(comment.getId(), comment.getLastUpdate());
    }

    @Override
    public Comment getComment(ContentEntityObject entity, String commentId) {
        Comment comment = talkCommentService.getComment(commentId);
        if (comment == null) {
            return trySilentMigration(entity, commentId);
        } else if (comment.getRepliesToMigrate() != null) {
            tryMigrateReplies(entity, comment);
        }
        return comment;
    }

    @Override
    public void setPriority(Long contentId, Comment comment, Integer priority, String userKey) {
        PriorityChangeEvent event = new PriorityChangeEvent(
                contentId,
                comment.getId(),
                comment.getPriority(),
                priority,
                userKey,
                System.currentTimeMillis()
        );
        comment.setPriority(priority);

        talkCommentService.updatePriority(comment.getId(), comment.getPriority());

        if (!comment.isDraft()) {
            eventPublisher.publish(event);
        }
    }

    public static String getKey(String commentId, Integer replyId) {
        return commentId + "_" + replyId;
    }


    private Comment findOldComment(ContentEntityObject entity, String commentId) {
        try {
            return commentJAXB.deserialize(persistenceManager.get(entity, commentId));
        } catch (Exception e) {
            String errorMessage =
                    MessageFormat.format(
                            "Failed to find old comment - entity.id={0}, commentId={1}",
                            entity.getId(), commentId
                    );
            log.warn(errorMessage, e);

            return null;
        }
    }

    private Comment trySilentMigration(ContentEntityObject entity, String commentId) {
        try {
            Comment comment = findOldComment(entity, commentId);
            talkCommentService.createComment(comment, getNotMigratedReplies(entity, comment));
            return comment;
        } catch (Exception e) {
            String errorMessage =
                    MessageFormat.format(
                            "Failed silent migration - entity.id={0}, commentId={1}",
                            entity.getId(), commentId
                    );
            log.warn(errorMessage, e);

            return null;
        }
    }

    private void tryMigrateReplies(ContentEntityObject entity, Comment comment) {
        Set<Integer> replyIds = new HashSet<>();
        for (Reply reply : comment.getReplies()) {
            replyIds.add(reply.getId());
        }

        for (int i = 1; i <= comment.getRepliesToMigrate(); i++) {
            if (!replyIds.contains(i)) {
                Reply reply = getReply(entity, comment, i);
                if (reply != null) {
                    talkCommentService.createReply(reply, comment.getId());
                }
            }
        }
        talkCommentService.setCommentMigratedReplies(comment.getId());
    }

    private List<Reply> getNotMigratedReplies(ContentEntityObject entity, Comment comment) {
        List<Reply> replies = new ArrayList<>();
        Integer repliesCount = comment.getRepliesCount();
        for (int i = 1; i <= repliesCount; i++) {
            if (replyService.getReply(comment.getId(), i) == null) {
                Reply reply = getReply(entity, comment, i);
                if (reply != null && !reply.isDeleted()) {
                    replies.add(reply);
                }
            }
        }
        return replies;
    }

    private Reply getReply(ContentEntityObject entity, Comment comment, int id) {
        try {
            return replyJAXB.deserialize(persistenceManager.get(entity, getKey(comment.getId(), id)));
        } catch (JAXBException e) {
            String errorMessage = MessageFormat.format(
                    "Failed to get reply - entity.id={0}, comment.id={1}, id={2}",
                    entity.getId(), comment.getId(), id
            );
            log.warn(errorMessage, e);

            return null;
        }
    }

    private void normalizeReplyText(Reply reply) {
        reply.setText(reply.getText().replaceAll("\u000b", " "));
    }
}
