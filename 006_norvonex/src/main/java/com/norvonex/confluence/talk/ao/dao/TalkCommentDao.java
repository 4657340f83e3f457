/*
 * Declares creation of a comment record, returning the stored entity.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.entity.Comment;

public interface TalkCommentDao {
    TalkComment createComment(Comment comment);
}
