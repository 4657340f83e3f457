/*
 * Row storing one comment's priority as an integer, linked via AbstractTalkParams.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkPriority")
public interface TalkCommentPriority extends AbstractTalkParams {
    void setPriority(Integer priority);

    Integer getPriority();
}
