/*
 * Row naming one group in a comment's group permission list, linked via AbstractTalkParams.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkGroupPermssn")
public interface TalkGroupPermission extends AbstractTalkParams {
    void setGroup(String group);

    String getGroup();
}
