/*
 * Builds the reply entities of a talk comment as a given user would see them. The String overload
 * only loads the comment through TalkManager by id and delegates. The Comment overload binds the
 * user to the current thread and converts the comment through EntityHandler. It then clears the
 * binding whatever the outcome.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.manager.TalkManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MailReplyHelper {

    private TalkManager commentManager;
    private EntityHandler entityHandler;

    public MailReplyHelper(TalkManager commentManager, EntityHandler entityHandler) {
        this.commentManager = commentManager;
        this.entityHandler = entityHandler;
    }

    public List<ReplyEntity> getAllReplyEntities(AbstractPage page, String commentId, ConfluenceUser user) {
        Comment comment = commentManager.getCommentWithAllStuff(page, commentId);
        return getAllReplyEntities(page, comment, user);
    }

    public List<ReplyEntity> getAllReplyEntities(AbstractPage page, final Comment comment, ConfluenceUser user) {
        // A new list is filled and returned, so callers get their own list rather than the one
        // held by the handler's result.
        List<ReplyEntity> replyEntities = new ArrayList<ReplyEntity>();
        // replies are rendered on behalf of the receiver
        AuthenticatedUserThreadLocal.set(user);
        try {
            // The user is passed both explicitly and through the thread-local set just above, so
            // handleComment and anything it calls see the same receiver.
            replyEntities.addAll(entityHandler.handleComment(comment, user, page, false).getReplyEntities());
        } finally {
            // Runs even if handleComment throws, so the receiver is not left bound to the thread.
            AuthenticatedUserThreadLocal.reset();
        }
        return replyEntities;
    }

}
