/*
 * Turns stored coauthor records into live Confluence groups and users for display. The coauthor
 * service and the user accessor arrive through setters and must be set before getGroups or
 * getUsers runs. Each getter asks the service again on every call, looks each record's identifier
 * up through the accessor, and leaves out records that no longer resolve, so a list can be shorter
 * than the stored records. doDefault does no work and returns SUCCESS.
 */
package com.norvonex.confluence.quiz.action.settings;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.norvonex.confluence.quiz.ao.entity.settings.Coauthor;
import com.norvonex.confluence.quiz.ao.service.settings.CoauthorService;

import java.util.ArrayList;
import java.util.List;

public class ViewCoauthorsAction extends ConfluenceActionSupport {
    private CoauthorService coauthorService;
    private UserAccessor userAccessor;

    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (Coauthor coauthor : coauthorService.getCoauthorGroups()) {
            Group group = userAccessor.getGroup(coauthor.getIdentifier());
            // A group identifier the accessor cannot find gives null, and skipping it keeps
            // removed groups out of the list instead of adding a null entry.
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    public List<ConfluenceUser> getUsers() {
        List<ConfluenceUser> users = new ArrayList<>();
        for (Coauthor coauthor : coauthorService.getCoauthorUsers()) {
            // The identifier is used as a user key here, not as a group name. Keys that match no
            // user give null and are skipped, as with groups.
            ConfluenceUser user = this.userAccessor.getUserByKey(new UserKey(coauthor.getIdentifier()));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public void setCoauthorService(CoauthorService coauthorService) {
        this.coauthorService = coauthorService;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
}
