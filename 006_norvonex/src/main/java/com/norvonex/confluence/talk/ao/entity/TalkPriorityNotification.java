/*
 * Notification of a comment priority change, holding old and new priority, the acting user key and
 * a long date, plus inherited page and talk ids.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkPriorityNotify")
public interface TalkPriorityNotification extends AbstractTalkNotification {
    void setOldPriority(Integer oldPriority);

    Integer getOldPriority();

    void setNewPriority(Integer newPriority);

    Integer getNewPriority();

    void setUserKey(String userKey);

    String getUserKey();

    void setDate(Long date);

    Long getDate();
}
