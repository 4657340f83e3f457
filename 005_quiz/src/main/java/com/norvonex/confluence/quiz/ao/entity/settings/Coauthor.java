/*
 * Active Objects entity in table Coauthor that pairs a string identifier with an indexed integer
 * type.
 */
package com.norvonex.confluence.quiz.ao.entity.settings;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("Coauthor")
public interface Coauthor extends Entity {
    void setIdentifier(String identifier);
    String getIdentifier();

    @Indexed
    void setType(int type);
    Integer getType();
}
