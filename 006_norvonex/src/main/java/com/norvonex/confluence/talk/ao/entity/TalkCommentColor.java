package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

/**
 * Per-comment color, stored as a string.
 */
@Table("TalkColor")
public interface TalkCommentColor extends AbstractTalkParams {
    void setColor(String color);

    String getColor();
}
