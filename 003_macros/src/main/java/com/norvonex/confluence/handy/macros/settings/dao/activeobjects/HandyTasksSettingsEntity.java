/*
 * ActiveObjects entity mapped to table HTasksSettings, with an indexed owner column and a nullable
 * Boolean enabled value.
 */
package com.norvonex.confluence.handy.macros.settings.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("HTasksSettings")
public interface HandyTasksSettingsEntity extends Entity {

    @Indexed
    String getOwner();

    void setOwner(String key);

    void setEnabled(Boolean value);

    Boolean getEnabled();
}
