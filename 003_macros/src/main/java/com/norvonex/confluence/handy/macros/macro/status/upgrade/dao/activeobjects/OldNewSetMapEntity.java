package com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Entity to spread information about old StatusSetEntities transformation to new StatusEntities.
 *
 * @deprecated used only in upgrade tasks
 */
@Deprecated
@Table("OldNewSetMap")
public interface OldNewSetMapEntity extends Entity {
    /**
     * Old StatusSetEntity id.
     */
    @Indexed
    Integer getOldId();

    /**
     * The old set id is an Integer, unlike the Long old id in the status map.
     */
    void setOldId(Integer oldId);

    /**
     * New StatusEntity id.
     */
    Integer getNewId();

    void setNewId(Integer newId);
}
