/*
 * Decides whether the current user may self-enroll in a course, based on the course's
 * self-enrollment type and on whether its course page still exists. Both public methods read the
 * user from AuthenticatedUserThreadLocal and pass it to the private isAvailable check. One checks
 * an array of settings and the other a single course, so results depend on the calling thread's
 * authenticated user.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;

import java.util.ArrayList;
import java.util.List;

public class CourseLearningAccessibilityHelper {
    private UserAccessor userAccessor;
    private PageManager pageManager;

    public CourseLearningAccessibilityHelper(UserAccessor userAccessor, PageManager pageManager) {
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
    }

    /**
     * Keeps the input order and returns an empty list for an empty array. The user is fetched once
     * and reused for every course, but each course still costs one page lookup.
     */
    public List<CourseSettings> filterBySelfEnrollmentType(CourseSettings[] settings) {
        List<CourseSettings> filteredSettings = new ArrayList<>();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        for (CourseSettings courseSettings : settings) {
            if (isAvailable(courseSettings, user)) {
                filteredSettings.add(courseSettings);
            }
        }
        return filteredSettings;
    }

    public boolean isAvailableForCurrentUser(CourseSettings courseSettings) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return isAvailable(courseSettings, user);
    }

    /**
     * A course qualifies only when its page exists and is not deleted. ANYONE passes even when the
     * user is null (anonymous), while LOGGED_IN_USERS and SPECIFIC_GROUPS need a non-null user.
     * Any other type returns false, and so does SPECIFIC_GROUPS with a null group list.
     */
    private boolean isAvailable(CourseSettings courseSettings, ConfluenceUser user) {
        AbstractPage page = pageManager.getAbstractPage(courseSettings.getCourseId());
        if (page != null && !page.isDeleted()) {
            if (CourseSelfEnrollmentType.ANYONE.equals(courseSettings.getSelfEnrollmentType())) {
                return true;
            } else if (user != null) {
                if (CourseSelfEnrollmentType.LOGGED_IN_USERS.equals(courseSettings.getSelfEnrollmentType())) {
                    return true;
                } else if (CourseSelfEnrollmentType.SPECIFIC_GROUPS.equals(courseSettings.getSelfEnrollmentType())
                        && courseSettings.getSelfEnrollmentGroups() != null) {
                    // Group names are stored comma-separated and split without trimming, so "a, b"
                    // looks up " b" exactly as written. Names that return a null group are
                    // skipped, and the first group the user belongs to ends the search with true.
                    String[] groupNames = courseSettings.getSelfEnrollmentGroups().split(",");
                    for (String name : groupNames) {
                        Group group = userAccessor.getGroup(name);
                        if (group != null && userAccessor.hasMembership(group, user)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
