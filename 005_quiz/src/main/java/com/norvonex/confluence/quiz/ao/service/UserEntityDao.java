package com.norvonex.confluence.quiz.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;

import java.util.List;

@Transactional
public interface UserEntityDao {
    /**
     * Get user by the key or create it if missing
     */
    UserEntity getUserEntity(String key, String name);

    /**
     * Get user by id
     */
    UserEntity getUser(int id);

    /**
     * Count of participant users
     * @return integer count
     */
    int getUsersCount();

    /**
     * Returns at most maxResults keys of external users whose key starts with partOfEmail.
     */
    List<String> getEmails(String partOfEmail, int maxResults);
}
