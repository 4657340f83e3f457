/*
 * Polymorphic base for per-comment attribute rows, each holding a reference back to its
 * TalkComment and repeating its talk id as an indexed column.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;
import net.java.ao.schema.Indexed;

@Polymorphic
public interface AbstractTalkParams extends Entity {
    void setTalkComment(TalkComment comment);

    TalkComment getTalkComment();

    @Indexed
    void setTalkId(String talkId);

    String getTalkId();
}
