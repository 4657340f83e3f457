/*
 * Records that one user liked a reply; the reply reference backs the likers list on TalkReply.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("TalkReplyLiker")
public interface TalkReplyLiker extends Entity {
    void setTalkReply(TalkReply talkReply);

    TalkReply getTalkReply();

    void setUserKey(String userKey);

    String getUserKey();
}
