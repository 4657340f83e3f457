/*
 * Generic key-value row with an indexed string key and an unlimited-length text value, so long
 * values fit past a normal string column.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TalkRecordEntity")
public interface TalkRecordEntity extends Entity {
    @Indexed
    void setKey(String key);

    String getKey();

    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    @StringLength(StringLength.UNLIMITED)
    String getValue();
}
