/*
 * Stores and looks up quiz user records through Active Objects, keyed by the KEY string column.
 * getUserEntity works as get-or-create: it reuses the first matching row and updates that row's
 * name when a different non-null name is given; otherwise it inserts a new row. The other methods
 * are plain reads: a lookup by ID, a count of keys that start with a fixed prefix, and a prefix
 * search over the keys of external users.
 */
package com.norvonex.confluence.quiz.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class UserEntityDaoImpl implements UserEntityDao {
    private ActiveObjects ao;
    private UserAccessor userAccessor;

    public UserEntityDaoImpl(ActiveObjects ao, UserAccessor userAccessor) {
        this.ao = ao;
        this.userAccessor = userAccessor;
    }

    @Override
    public UserEntity getUserEntity(String key, String name) {
        UserEntity[] users = ao.find(UserEntity.class, Query.select().where("KEY = ?", key).limit(1));
        if (users.length > 0) {
            // A null name leaves the stored name unchanged.
            if (name != null && !name.equals(users[0].getName())) {
                users[0].setName(name);
                users[0].save();
            }
            return users[0];
        }
        // EXTERNAL is set to true only when Confluence's UserAccessor finds no user for this key.
        return ao.create(UserEntity.class,
        new DBParam("KEY", key),
        new DBParam("NAME", name),
        new DBParam("EXTERNAL", userAccessor.getUserByKey(new UserKey(key)) == null));
    }

    @Override
    public UserEntity getUser(int id) {
        UserEntity[] users = ao.find(UserEntity.class, Query.select().where("ID = ?", id).limit(1));
        if (users.length > 0) {
            return users[0];
        }

        return null;
    }

    @Override
    public int getUsersCount() {
        return ao.count(UserEntity.class, Query.select().where("KEY LIKE ?", "Participant%"));
    }

    @Override
    public List<String> getEmails(String partOfEmail, int maxResults) {
        List<String> result = new ArrayList<String>();
        for (UserEntity user : ao.find(UserEntity.class,
                Query.select().where("EXTERNAL = ? AND KEY LIKE ?", true, partOfEmail + "%").limit(maxResults))) {
            result.add(user.getKey());
        }
        return result;
    }
}
