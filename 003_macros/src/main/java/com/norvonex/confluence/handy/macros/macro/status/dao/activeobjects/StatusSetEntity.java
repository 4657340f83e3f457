/*
 * Maps a named, owned group of statuses onto the Active Objects table StatusSet, with an optional
 * parent set id, view type and width; its statuses are reached through the one-to-many relation,
 * not through a column here.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Status set entity, hold all statuses associated with this set.
 *
 */

@Table("StatusSet")
public interface StatusSetEntity extends Entity {
    String NAME = "NAME";
    String OWNER = "OWNER";
    String PARENT = "PARENT";
    String VIEW_TYPE = "VIEW_TYPE";

    String WIDTH = "WIDTH";

    @Indexed
    @Accessor(NAME)
    @Nullable
    String getName();

    @Mutator(NAME)
    void setName(final String name);

    @Indexed
    @Accessor(OWNER)
    String getOwner();

    @Mutator(OWNER)
    void setOwner(final String username);

    /**
     * PARENT holds another set's id as a plain Integer rather than an entity reference, so Active
     * Objects creates no foreign key for it.
     */
    @Nullable
    @Accessor(PARENT)
    Integer getParent();

    @Mutator(PARENT)
    void setParent(Integer parent);

    @Nullable
    @Accessor(VIEW_TYPE)
    Integer getViewType();

    @Mutator(VIEW_TYPE)
    void setViewType(int viewType);

    @Nullable
    @Accessor(WIDTH)
    Integer getWidth();

    @Mutator(WIDTH)
    void setWidth(Integer width);

    /**
     * Active Objects fills this array by querying every StatusEntity whose StatusSet reference
     * points at this row.
     */
    @OneToMany
    StatusEntity[] getStatusEntities();

}
