/*
 * Reads and writes reply rows keyed by a talk id and a reply number within that talk. Lookups
 * build Active Objects queries on the TALK_ID column, and a single reply is found by the TALK_ID
 * and REPLY_ID pair. createReply copies a Reply's fields into a new row under a talk id that the
 * caller passes separately.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.entity.Reply;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultReplyDao implements ReplyDao {
    private ActiveObjects ao;

    public DefaultReplyDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public TalkReply getReply(String commentId, Integer replyId) {
        Query queryGetByCommentId = Query.select().where("TALK_ID = ? " +
                "AND " +
                "REPLY_ID = ?", commentId, replyId).limit(1);
        TalkReply[] replies = ao.find(TalkReply.class, queryGetByCommentId);

        // Returns null when no row matches, so callers must check. Because of limit(1), a
        // duplicated talk and reply pair yields only the first row the database returns.
        return replies.length == 0 ? null : replies[0];
    }

    @Override
    public int getRepliesCountByTalkId(String commentId) {
        String where = "TALK_ID = ?";
        // Counts in the database without loading entities; an unknown talk id gives 0.
        return ao.count(TalkReply.class, Query.select().where(where, commentId));
    }

    @Override
    public TalkReply[] getRepliesByTalkId(String commentId) {
        String where = "TALK_ID = ?";
        return ao.find(TalkReply.class, Query.select().where(where, commentId));
    }

    @Override
    public TalkReply createReply(Reply reply, String talkId) {
        // The talk id comes from the argument, not from the Reply, so the same Reply can be stored
        // under any talk; deleted and suggestion flags are copied as they are.
        return ao.create(TalkReply.class,
                new DBParam("TALK_ID", talkId),
                new DBParam("REPLY_ID", reply.getId()),
                new DBParam("USER_KEY", reply.getUserKey()),
                new DBParam("DATE", reply.getTimestamp()),
                new DBParam("TEXT", reply.getText()),
                new DBParam("DELETED", reply.isDeleted()),
                new DBParam("SUGGESTION", reply.isSuggestion()),
                new DBParam("REPLACING_TEXT", reply.getReplacingText()));
    }

}
