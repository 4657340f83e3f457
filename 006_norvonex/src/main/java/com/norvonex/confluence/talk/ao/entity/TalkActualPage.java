/*
 * Page-to-talk link kept in its own table, adding an indexed suggestion flag to the TalkPage
 * columns.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TalkActualPage")
public interface TalkActualPage extends TalkPage {
    @Indexed
    void setSuggestion(Boolean suggestion);

    Boolean getSuggestion();
}
