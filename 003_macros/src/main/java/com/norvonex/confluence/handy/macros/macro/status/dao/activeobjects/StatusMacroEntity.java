/*
 * Maps one placed status macro onto the Active Objects table StatusMacroEntity, recording which
 * status set and status it shows, its outline style, the page it sits on, label settings and an
 * optional draft id.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects;

import java.util.StringJoiner;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Status macro entity, hold macro's parameters.
 *
 */

@Table("StatusMacroEntity")
public interface StatusMacroEntity extends Entity {
    String ID = "ID";
    String PAGE_ID = "PAGE_ID";
    String CATEGORY = "CATEGORY";
    String STATUS = "STATUS";
    String OUTLINE = "OUTLINE";
    String LABELLED = "LABELLED";
    String PREFIX = "PREFIX";
    String DRAFT_ID = "DRAFT_ID";

    /**
     * Joins the column names with commas into the single string
     * ID,PAGE_ID,CATEGORY,STATUS,OUTLINE,LABELLED,PREFIX,DRAFT_ID, usable as a select list in raw
     * queries; a column left out of this chain is left out of the string.
     */
    String ALL = new StringJoiner(",")
            .add(ID)
            .add(PAGE_ID)
            .add(CATEGORY)
            .add(STATUS)
            .add(OUTLINE)
            .add(LABELLED)
            .add(PREFIX)
            .add(DRAFT_ID)
            .toString();

    /**
     * A null page id is allowed, and StatusMacroDao offers queries restricted to rows where it is
     * set.
     */
    @Indexed
    @Nullable
    @Accessor(PAGE_ID)
    Long getConfluencePageId();

    @Mutator(PAGE_ID)
    void setConfluencePageId(Long confluencePageId);

    @Indexed
    @Accessor(CATEGORY)
    int getStatusSetId();

    @Mutator(CATEGORY)
    void setStatusSetId(final int statusSetId);

    @Indexed
    @Accessor(STATUS)
    long getStatusId();

    @Mutator(STATUS)
    void setStatusId(final long statusId);

    @Accessor(OUTLINE)
    boolean getOutline();

    @Mutator(OUTLINE)
    void setOutline(final boolean outline);

    /**
     * The getter returns a nullable Boolean while setLabelled takes only a primitive, so a row can
     * still read back null and callers must handle that case.
     */
    @Indexed
    @Nullable
    @Accessor(LABELLED)
    Boolean getLabelled();

    @Mutator(LABELLED)
    void setLabelled(final boolean labelled);

    @Nullable
    @Accessor(PREFIX)
    String getLabelPrefix();

    @Mutator(PREFIX)
    void setLabelPrefix(String labelPrefix);

    @Nullable
    @Accessor(DRAFT_ID)
    Integer getDraftId();

    @Mutator(DRAFT_ID)
    void setDraftId(Integer draftId);
}
