/*
 * ActiveObjects row holding an enabled flag for an owner string, with the owner indexed for
 * lookups.
 */
package com.norvonex.confluence.handy.macros.diff.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("WNSettingsEntity")
public interface PageDiffSettingsEntity extends Entity {

    @Indexed
    String getOwner();

    void setOwner(String owner);

    void setEnabled(Boolean enabled);

    Boolean getEnabled();

}
