/*
 * Key/value settings rows; the key column is indexed for lookups by key, and values have unlimited
 * length so they can hold long text.
 */
package com.norvonex.confluence.plugin.tablefilter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * Settings stored as key/value rows.
 */
public interface SettingsEntity extends Entity {
    @Indexed
    void setKey(String key);

    String getKey();

    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    @StringLength(StringLength.UNLIMITED)
    String getValue();
}
