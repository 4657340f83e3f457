/*
 * Reads the macro parameter map, splits each value on commas and drops blank entries, then maps
 * the entries to ids. Page ids are parsed as numbers. Students are gathered as user keys in one
 * set and only then turned into quiz user ids through UserEntityService. A page id that is not a
 * number, or a group lookup that fails, is logged and skipped, and the other entries are still
 * read.
 */
package com.norvonex.confluence.quiz.utils;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the parameters of the report macros into ids: "courses" and "quizzes" are comma-separated
 * page ids; "users" (user keys), "groups" and "emails" name the students, whose quiz user ids are
 * returned. No students named means all students.
 */
public class MacroParameterResolver {
    private static final Logger log = LoggerFactory.getLogger(MacroParameterResolver.class);

    private UserEntityService userEntityService;
    private UserAccessor userAccessor;
    private GroupManager groupManager;

    public MacroParameterResolver(UserEntityService userEntityService, UserAccessor userAccessor, GroupManager groupManager) {
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
    }

    /**
     * Empty when the parameter is absent or holds no valid number; e.g. "12, x, 12,7" gives [12,
     * 7].
     */
    public List<Long> resolveCoursesIds(Map<String, String> params) {
        return parseIds(params.get("courses"));
    }

    /**
     * Without a quizzes parameter the report is about the page it is on.
     */
    public List<Long> resolveQuizzesIds(Map<String, String> params, ContentEntityObject ceo) {
        List<Long> ids = parseIds(params.get("quizzes"));
        // parseIds returns a fresh ArrayList, so adding to it is allowed; with no ceo the list
        // stays empty.
        if (ids.isEmpty() && ceo != null) {
            ids.add(ceo.getId());
        }
        return ids;
    }

    public List<Integer> resolveStudentsIds(Map<String, String> params) {
        // The LinkedHashSet keeps first-seen order and drops a user named twice, e.g. once in
        // users and again through a group, so each key is looked up once.
        Set<String> keys = new LinkedHashSet<>(split(params.get("users")));
        for (String groupName : split(params.get("groups"))) {
            try {
                // An unknown group gives null and is skipped without a log entry; only a lookup
                // error is logged.
                Group group = groupManager.getGroup(groupName);
                if (group != null) {
                    for (ConfluenceUser member : userAccessor.getMembers(group)) {
                        keys.add(member.getKey().getStringValue());
                    }
                }
            } catch (EntityException e) {
                log.error("Failed to get group " + groupName, e);
            }
        }
        // An address of a Confluence user stands for that user; other addresses are external
        // students, whose key is the address.
        for (String email : split(params.get("emails"))) {
            // Only the first page of matches is read, and only its first user is taken when
            // several accounts share the address.
            List users = userAccessor.getUsersByEmail(email).pager().getCurrentPage();
            ConfluenceUser user = users.isEmpty() ? null
                    : userAccessor.getUserByName(((com.atlassian.crowd.embedded.api.User) users.get(0)).getName());
            keys.add(user != null ? user.getKey().getStringValue() : email);
        }
        List<Integer> ids = new ArrayList<>();
        // Ids come out in the set's order: users first, then group members, then email entries.
        for (String key : keys) {
            ids.add(userEntityService.getUserId(key));
        }
        return ids;
    }

    private static List<Long> parseIds(String value) {
        List<Long> ids = new ArrayList<>();
        for (String id : split(value)) {
            try {
                Long parsed = Long.valueOf(id);
                // contains keeps each id at its first position only.
                if (!ids.contains(parsed)) {
                    ids.add(parsed);
                }
            } catch (NumberFormatException e) {
                log.warn("Not a page id: " + id);
            }
        }
        return ids;
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        // defaultString turns a missing parameter into an empty string, which yields no parts;
        // trimming means "a, ,b" gives [a, b].
        for (String part : StringUtils.defaultString(value).split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
