/*
 * Maps one StatusMacroIdMap row linking an old status macro id to the current one, with an
 * optional page id; all three columns are indexed, so lookups by old id, current id or page id can
 * use an index.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("StatusMacroIdMap")
public interface StatusMacroIdMapEntity extends Entity {

    String CURRENT_ID = "CURRENT_ID";
    String OLD_ID = "OLD_ID";
    String PAGE_ID = "PAGE_ID";

    @Indexed
    @Accessor(CURRENT_ID)
    int getCurrentId();

    @Mutator(CURRENT_ID)
    void setCurrentId(final int currentId);

    @Indexed
    @Accessor(OLD_ID)
    int getOldId();

    @Mutator(OLD_ID)
    void setOldId(final int oldId);

    @Nullable
    @Indexed
    @Accessor(PAGE_ID)
    Long getConfluencePageId();

    @Mutator(PAGE_ID)
    void setConfluencePageId(final Long confluencePageId);
}
