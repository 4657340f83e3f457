/*
 * Creates a comment row from a Comment, storing its last update time, suggestion and type, and
 * returns the created entity.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.entity.Comment;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkCommentDao implements TalkCommentDao {

    private ActiveObjects ao;

    public DefaultTalkCommentDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public TalkComment createComment(Comment comment) {
        // No page or talk id is written here, so the returned entity is the caller's only handle
        // on the new row.
        return ao.create(TalkComment.class,
                new DBParam("UPDATED", comment.getLastUpdate()),
                new DBParam("SUGGESTION", comment.getSuggestion()),
                new DBParam("TYPE", comment.getType())
        );
    }
}
