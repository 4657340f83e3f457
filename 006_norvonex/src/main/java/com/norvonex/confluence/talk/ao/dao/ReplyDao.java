/*
 * Declares reply lookups by talk id, a single lookup by talk and reply number, and reply creation.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.entity.Reply;

public interface ReplyDao {
    TalkReply getReply(String commentId, Integer replyId);
    int getRepliesCountByTalkId(String commentId);
    TalkReply[] getRepliesByTalkId(String commentId);

    TalkReply createReply(Reply reply, String talkId);
}
