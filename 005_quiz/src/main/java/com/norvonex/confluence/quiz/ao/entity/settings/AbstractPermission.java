/*
 * Active Objects polymorphic base entity holding an indexed integer permission type, where CREATE
 * is 1.
 */
package com.norvonex.confluence.quiz.ao.entity.settings;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;
import net.java.ao.schema.Indexed;

@Polymorphic
public interface AbstractPermission extends Entity {
    Integer CREATE = 1;

    @Indexed
    void setType(Integer type);
    Integer getType();
}
