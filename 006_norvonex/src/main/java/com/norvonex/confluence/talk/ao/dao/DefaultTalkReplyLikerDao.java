/*
 * Records that a user liked a reply by creating a liker row that links the user key to the reply
 * entity's ID.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.ao.entity.TalkReplyLiker;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkReplyLikerDao implements TalkReplyLikerDao {
    private ActiveObjects ao;

    public DefaultTalkReplyLikerDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void create(String userKey, TalkReply talkReply) {
        // Links by the reply's database ID from getID(), not by its per-talk REPLY_ID, so the
        // TalkReply must already be stored.
        ao.create(TalkReplyLiker.class,
                new DBParam("USER_KEY", userKey),
                new DBParam("TALK_REPLY_ID", talkReply.getID()));
    }

}
