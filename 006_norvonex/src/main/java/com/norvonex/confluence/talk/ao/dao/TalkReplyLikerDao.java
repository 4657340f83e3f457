/*
 * Declares recording that a user liked a stored reply.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.ao.entity.TalkReply;

public interface TalkReplyLikerDao {
    void create(String userKey, TalkReply talkReply);
}
