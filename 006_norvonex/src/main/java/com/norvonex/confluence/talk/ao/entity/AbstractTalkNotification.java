/*
 * Polymorphic base for notification records, each tying a page id and a talk id string to one
 * event.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;

@Polymorphic
public interface AbstractTalkNotification extends Entity {
    void setPageId(Long pageId);

    Long getPageId();

    void setTalkId(String commentId);

    String getTalkId();
}
