/*
 * Active Objects entity in table QuizUser that maps a user key to a name and an external flag; the
 * key and the flag are both indexed for lookups.
 */
package com.norvonex.confluence.quiz.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("QuizUser")
public interface UserEntity extends Entity
{
    @Indexed
    void setKey(String key);

    String getKey();

    @Indexed
    void setExternal(Boolean external);

    Boolean getExternal();

    void setName(String name);

    String getName();
}
