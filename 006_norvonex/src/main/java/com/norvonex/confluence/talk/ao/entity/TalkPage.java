/*
 * Polymorphic base linking a page id to a talk id with an integer type, all three indexed;
 * TalkActualPage and TalkResolvedPage keep their rows in separate tables.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;
import net.java.ao.schema.Indexed;

@Polymorphic
public interface TalkPage extends Entity {
    @Indexed
    void setPageId(Long pageId);

    Long getPageId();

    @Indexed
    void setTalkId(String talkId);

    String getTalkId();

    @Indexed
    void setType(Integer type);

    Integer getType();
}
