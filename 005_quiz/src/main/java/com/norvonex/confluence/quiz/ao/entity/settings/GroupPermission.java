package com.norvonex.confluence.quiz.ao.entity.settings;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Entry for allowed creation quizzes for groups
 */

@Table("GroupPermissions")
public interface GroupPermission extends AbstractPermission {
    /**
     * Indexed so that permission rows can be looked up by group name.
     */
    @Indexed
    void setGroup(String group);
    String getGroup();
}
