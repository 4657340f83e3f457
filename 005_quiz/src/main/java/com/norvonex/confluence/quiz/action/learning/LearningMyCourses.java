/*
 * Backs the my-courses tab, listing the courses the report helper returns for the logged-in user.
 */
package com.norvonex.confluence.quiz.action.learning;

import com.norvonex.confluence.quiz.entity.course.UserCourse;

import java.util.List;

public class LearningMyCourses extends AbstractLearningAction {

    public List<UserCourse> getCourses() throws Exception {
        return courseReportHelper.getUserCourses(getAuthenticatedUser());
    }

    @Override
    public String getTabName() {
        return "my-courses";
    }
}
