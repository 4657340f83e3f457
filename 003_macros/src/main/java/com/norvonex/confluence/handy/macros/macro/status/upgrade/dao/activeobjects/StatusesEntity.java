package com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Implementation of a AO entity to store one status.
 *
 * @deprecated used only in upgrade tasks
 */
@Deprecated
@Table("StatusesEntity")
public interface StatusesEntity extends Entity {

    /**
     * Name and owner are indexed because upgrade code looks statuses up by them.
     */
    @Indexed
    String getName();

    void setName(String key);

    /**
     * Identifier of the user who created this set
     */
    @Indexed
    String getOwner();

    void setOwner(String owner);

    /**
     * Primary key of parent set.
     */
    Integer getParent();

    /**
     * Holds the parent set's primary key as a plain Integer, not an entity reference, so nothing
     * enforces that the set exists.
     */
    void setParent(Integer parent);

    /**
     * Unlimited length maps to a large text column, so the value cannot be used in an index or
     * equality query on every database.
     */
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    Integer getViewType();

    void setViewType(Integer viewType);

    Integer getWidth();

    void setWidth(Integer width);
}
