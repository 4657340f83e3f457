package com.norvonex.confluence.plugin.tablefilter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * One rule for inserting macros from the page view: its type (see DefaultInsertMacroSettingsService)
 * and its key, a user key or a group name. The table name is shortened to keep within AO's 30
 * characters.
 */
@Table("InsertSettings")
public interface InsertMacroSettings extends Entity {
    void setKey(String key);

    String getKey();

    /**
     * One of the type constants of DefaultInsertMacroSettingsService, 0 to 4, stored as given.
     */
    void setType(Integer type);

    Integer getType();
}
