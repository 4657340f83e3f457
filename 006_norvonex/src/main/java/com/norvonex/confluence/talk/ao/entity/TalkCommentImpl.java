/*
 * Active Objects calls these methods in place of the same-named TalkComment relation getters,
 * building each query from the comment's talk id string.
 */
package com.norvonex.confluence.talk.ao.entity;

import java.sql.SQLException;

import net.java.ao.Query;

public class TalkCommentImpl {
    private TalkComment talkComment;

    public TalkCommentImpl(final TalkComment talkComment) {
        this.talkComment = talkComment;
    }

    // Replies not marked as deleted, in reply order
    public TalkReply[] getTalkReplies() throws SQLException {
        // Column names follow Active Objects' naming of the accessors; e.g. replies 1 (DELETED
        // true), 2 (null), 3 (false) yield [2, 3].
        return talkComment.getEntityManager().find(TalkReply.class,
                Query.select()
                        .where("TALK_ID = ? AND (DELETED IS NULL OR DELETED = ?)", talkComment.getTalkId(), Boolean.FALSE)
                        .order("REPLY_ID ASC"));
    }

    /**
     * No deleted filter: every favorite whose COMMENT_ID equals the talk id is returned.
     */
    public TalkFavorites[] getTalkFavorites() throws SQLException {
        return talkComment.getEntityManager().find(TalkFavorites.class,
                Query.select()
                        .where("COMMENT_ID = ?", talkComment.getTalkId()));
    }
}
