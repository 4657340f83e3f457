/*
 * Maps one history record of a status macro change onto the Active Objects table StatusHistory,
 * tied to its macro by the indexed MACRO_ID column. Each record holds the old status set id,
 * status id and outline flag, the new ones, the author's user key and a timestamp.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("StatusHistory")
public interface StatusMacroChangeEntity extends Entity {

    String MACRO_ID = "MACRO_ID";
    String OLD_CATEGORY = "OLD_CATEGORY";
    String OLD_STATUS = "OLD_STATUS";
    String OLD_OUTLINE = "OLD_OUTLINE";
    String NEW_CATEGORY = "NEW_CATEGORY";
    String NEW_STATUS = "NEW_STATUS";
    String NEW_OUTLINE = "NEW_OUTLINE";
    String USER_KEY = "USER_KEY";
    String DATE = "DATE";

    @Indexed
    @Accessor(MACRO_ID)
    int getStatusMacroId();

    @Mutator(MACRO_ID)
    void setStatusMacroId(final int statusMacroId);

    /**
     * Columns named CATEGORY hold status set ids, so queries written against column names must use
     * these constants rather than the accessor names.
     */
    @Accessor(OLD_CATEGORY)
    int getOldStatusSetId();

    @Mutator(OLD_CATEGORY)
    void setOldStatusSetId(final int oldStatusSetId);

    @Accessor(OLD_STATUS)
    long getOldStatusId();

    @Mutator(OLD_STATUS)
    void setOldStatusId(final long oldStatusId);

    @Accessor(OLD_OUTLINE)
    boolean getOldOutline();

    @Mutator(OLD_OUTLINE)
    void setOldOutline(final boolean oldOutline);

    /**
     * The old values are primitives and never read back as null, while the three new values are
     * wrappers and may be null, in line with the nullable new-value parameters of
     * StatusMacroChangesDao.createStatusMacroChangeEntity.
     */
    @Nullable
    @Accessor(NEW_CATEGORY)
    Integer getNewStatusSetId();

    @Mutator(NEW_CATEGORY)
    void setNewStatusSetId(final Integer newStatusSetId);

    @Nullable
    @Accessor(NEW_STATUS)
    Long getNewStatusId();

    @Mutator(NEW_STATUS)
    void setNewStatusId(final Long newStatusId);

    @Nullable
    @Accessor(NEW_OUTLINE)
    Boolean getNewOutline();

    @Mutator(NEW_OUTLINE)
    void setNewOutline(final Boolean newOutline);

    @Accessor(USER_KEY)
    String getAuthorUserKey();

    @Mutator(USER_KEY)
    void setAuthorUserKey(final String authorUserKey);

    @Accessor(DATE)
    long getModificationTimestamp();

    @Mutator(DATE)
    void setModificationTimestamp(final long modificationTimestamp);

}
