/*
 * Looks up user records through UserEntityDao and caches them in two maps kept in step: user key
 * to id, and id to entity. Entries are only added or replaced here; counts and email searches go
 * to the DAO uncached.
 */
package com.norvonex.confluence.quiz.manager;

import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.service.UserEntityDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserEntityService {

    private UserEntityDao dao;

    private Map<String, Integer> usersCache;

    private Map<Integer, UserEntity> userEntityMap;

    public UserEntityService(UserEntityDao dao) {
        this.dao = dao;
        this.usersCache = new HashMap<>();
        this.userEntityMap = new HashMap<>();
    }

    public int getUserId(String key) {
        if (usersCache.containsKey(key)) {
            return usersCache.get(key);
        } else {
            return this.getUserId(key, null);
        }
    }

    public int getUserId(String key, String name) {
        // A cached id is reused only when no name is given or the name equals the cached entity's
        // name; a different name forces a DAO lookup that replaces both entries.
        if (usersCache.containsKey(key) && (name == null || name.equals(userEntityMap.get(usersCache.get(key)).getName()))) {
            return usersCache.get(key);
        } else {
            UserEntity entity = dao.getUserEntity(key, name);
            userEntityMap.put(entity.getID(), entity);
            usersCache.put(key, entity.getID());
            return entity.getID();
        }
    }

    public UserEntity getUser(int id) {
        if (!userEntityMap.containsKey(id)) {
            UserEntity userEntity = dao.getUser(id);
            userEntityMap.put(id, userEntity);
            // Loading by id also indexes the user by key, so later getUserId calls for that key
            // hit the cache.
            usersCache.put(userEntity.getKey(), userEntity.getID());
        }
        return userEntityMap.get(id);
    }

    public int getUsersCount() {
        return dao.getUsersCount();
    }

    public List<String> getEmails(String part, int limit) {
        return dao.getEmails(part, limit);
    }

}
