/*
 * Contract for the replies of a talk: listing, counting, fetching one, editing, liking and
 * deleting, each addressed by talk or comment id plus reply id. @Transactional gives each call its
 * own Active Objects transaction.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.ao.entity.TalkReply;

@Transactional
public interface ReplyService {

    boolean deleteReply(String talkId, Integer replyId);

    Boolean likeReply(String talkId, Integer replyId, String userKey);

    int getTalkRepliesCount(String commentId);

    boolean updateReply(String commentId, Integer replyId, String replyComment);

    TalkReply[] getTalkReplies(String commentId);

    TalkReply getReply(String commentId, Integer replyId);
}
