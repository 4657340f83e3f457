/*
 * Resolves the set of course participants from group names, user names and email addresses; the
 * HashSet removes duplicates when the same user comes from several sources.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.norvonex.confluence.quiz.entity.Participant;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantsHelper {
    private static final Logger log = LoggerFactory.getLogger(ParticipantsHelper.class);
    private UserAccessor userAccessor;
    private GroupManager groupManager;

    public ParticipantsHelper(UserAccessor userAccessor, GroupManager groupManager) {
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
    }

    /**
     * Groups add only their non-deactivated members, and user names that do not resolve are
     * dropped. For each email with a directory match, the first user on the first result page is
     * looked up again by name. An email with no match adds a Participant built from the address,
     * so unknown addresses still appear in the set. EntityException from the user directory is
     * passed to the caller.
     */
    public Set<ConfluenceUser> getParticipants(List<String> users, List<String> groups, List<String> emails)
            throws EntityException {
        Set<ConfluenceUser> participants = new HashSet<>();
        for (String group : groups) {
            for (ConfluenceUser user : userAccessor.getMembers(groupManager.getGroup(group))) {
                if (!userAccessor.isDeactivated(user)) {
                    participants.add(user);
                }
            }
        }
        for (String name : users) {
            ConfluenceUser student = userAccessor.getUserByName(name);
            if (student != null) {
                participants.add(student);
            }
        }
        for (String email : emails) {
            Pager pager = userAccessor.getUsersByEmail(email).pager();
            if (pager.isEmpty()) {
                participants.add(new Participant(email));
            } else {
                ConfluenceUser student = userAccessor.getUserByName(
                        ((User) pager.getCurrentPage().get(0)).getName());
                participants.add(student);
            }
        }
        return participants;
    }
}
