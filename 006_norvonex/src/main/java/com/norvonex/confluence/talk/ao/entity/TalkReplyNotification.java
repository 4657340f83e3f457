/*
 * Notification tied to a single reply by reply id, plus page and talk ids.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkReplyNotify")
public interface TalkReplyNotification extends AbstractTalkNotification {
    void setReplyId(Integer replyId);

    Integer getReplyId();
}
