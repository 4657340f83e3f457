package com.norvonex.confluence.quiz.ao.entity.settings;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Entry for allowed creation quizzes for users
 */

@Table("UsersPermissions")
public interface UserPermission extends AbstractPermission {
    /**
     * Indexed so that permission rows can be looked up by user key.
     */
    @Indexed
    void setUserKey(String userKey);
    String getUserKey();
}
