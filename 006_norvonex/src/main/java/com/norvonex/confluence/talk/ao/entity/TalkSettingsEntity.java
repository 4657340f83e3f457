/*
 * Settings key-value row, same shape as TalkRecordEntity but in its own table: indexed key,
 * unlimited-length value.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TalkSettings")
public interface TalkSettingsEntity extends Entity {
    @Indexed
    void setKey(String key);

    String getKey();

    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    @StringLength(StringLength.UNLIMITED)
    String getValue();
}
