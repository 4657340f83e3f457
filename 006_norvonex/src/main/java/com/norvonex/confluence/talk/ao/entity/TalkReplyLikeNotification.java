/*
 * Reply notification that also records the key of the liking user.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkLikeNotify")
public interface TalkReplyLikeNotification extends TalkReplyNotification {

    void setUserKey(String userKey);

    String getUserKey();

}
