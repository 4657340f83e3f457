/*
 * Page-to-talk link in its own table with an indexed integer suggestion status added.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TalkResolvedPage")
public interface TalkResolvedPage extends TalkPage {
    @Indexed
    void setSuggestionStatus(Integer suggestionStatus);

    Integer getSuggestionStatus();
}
