package com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Entity to spread information about old StatusEntity id renaming into new StatusEntity id.
 *
 * @deprecated used only in upgrade tasks
 */
@Deprecated
@Table("OldNewStatusMap")
public interface OldNewStatusIdMapEntity extends Entity {
    /**
     * Old StatusEntity id.
     */
    @Indexed
    Long getOldId();

    /**
     * Old ids are Long while new ids are Integer, so callers must widen or narrow when crossing
     * the two id spaces.
     */
    void setOldId(Long oldId);

    /**
     * New StatusEntity id.
     */
    Integer getNewId();

    void setNewId(Integer newId);
}
