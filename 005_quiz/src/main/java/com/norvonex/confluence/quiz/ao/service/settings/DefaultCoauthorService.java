/*
 * Keeps one coauthor table in which each row holds an identifier and a type, with 0 for a group
 * name and 1 for a user key. Saving wipes the whole table and then recreates rows only for
 * identifiers that resolve to an existing group or user. Reads return either all rows ordered by
 * type, or the rows of one type ordered by identifier.
 */
package com.norvonex.confluence.quiz.ao.service.settings;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.settings.Coauthor;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultCoauthorService implements CoauthorService {
    private ActiveObjects ao;
    private UserAccessor userAccessor;

    public DefaultCoauthorService(ActiveObjects ao, UserAccessor userAccessor) {
        this.ao = ao;
        this.userAccessor = userAccessor;
    }

    @Override
    public void setCoauthors(List<String> groups, List<String> users) {
        // Groups and users are cleared together, so both lists must be passed on every call.
        ao.delete(ao.find(Coauthor.class));
        createEntities(groups, 0);
        createEntities(users, 1);
    }

    @Override
    public Coauthor[] getCoauthors() {
        return ao.find(Coauthor.class, Query.select().order("TYPE ASC"));
    }

    @Override
    public Coauthor[] getCoauthorGroups() {
        return findByType(0);
    }

    @Override
    public Coauthor[] getCoauthorUsers() {
        return findByType(1);
    }

    private Coauthor[] findByType(int type) {
        return ao.find(Coauthor.class, Query.select().where("TYPE = ?", type).order("IDENTIFIER ASC"));
    }

    private void createEntities(List<String> identifiers, int type) {
        identifiers.forEach(identifier -> {
            // Identifiers that match no existing group or user are skipped without notice.
            if (isUserOrGroupEntityExist(identifier, type))
                ao.create(Coauthor.class,
                        new DBParam("IDENTIFIER", identifier),
                        new DBParam("TYPE", type));
        });
    }

    private boolean isUserOrGroupEntityExist(String identifier, int type) {
        if (type == 0) {
            return userAccessor.getGroup(identifier) != null;
        } else if (type == 1) {
            // User entries are looked up as user keys, not usernames.
            return userAccessor.getExistingUserByKey(new UserKey(identifier)) != null;
        }
        return false;
    }
}
