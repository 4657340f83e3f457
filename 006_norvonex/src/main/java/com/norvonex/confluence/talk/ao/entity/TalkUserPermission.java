/*
 * Row naming one user by key in a comment's user permission list.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkUserPermission")
public interface TalkUserPermission extends AbstractTalkParams {
    void setUserKey(String userKey);

    String getUserKey();
}
