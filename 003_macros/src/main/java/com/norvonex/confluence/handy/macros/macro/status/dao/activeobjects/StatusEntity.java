/*
 * Maps one named, coloured status belonging to a status set onto the Active Objects table
 * StatusEntity; each string constant is the column name the matching @Accessor and @Mutator bind
 * to.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("StatusEntity")
public interface StatusEntity extends Entity {

    String NAME = "NAME";
    String BG_COLOR = "BG_COLOR";
    String TEXT_COLOR = "TEXT_COLOR";
    String STATUS_SET_ID = "STATUS_SET_ID";
    String PRIORITY = "PRIORITY";

    @Indexed
    @Accessor(NAME)
    String getName();

    @Mutator(NAME)
    void setName(final String name);

    @Accessor(BG_COLOR)
    String getBackgroundColor();

    @Mutator(BG_COLOR)
    void setBackgroundColor(final String backgroundColor);

    @Nullable
    @Accessor(TEXT_COLOR)
    String getTextColor();

    @Mutator(TEXT_COLOR)
    void setTextColor(final String textColor);

    /**
     * This reference has no column annotation; Active Objects derives its foreign-key column from
     * the method name, matching STATUS_SET_ID, and StatusSetEntity.getStatusEntities resolves
     * through it.
     */
    void setStatusSet(StatusSetEntity mStatusSetEntity);

    StatusSetEntity getStatusSet();

    @Nullable
    @Accessor(PRIORITY)
    Integer getPriority();

    @Mutator(PRIORITY)
    void setPriority(int priority);
}
