/*
 * Lists courses for the learning page, filtered by the optional category parameter of the current
 * HTTP request. The same raw value names the active tab, and all_courses is used when it is
 * absent.
 */
package com.norvonex.confluence.quiz.action.learning;

import com.atlassian.confluence.web.context.StaticHttpContext;
import com.norvonex.confluence.quiz.entity.course.UserCourse;

import java.util.List;
import java.util.Optional;

public class LearningAction extends AbstractLearningAction {

    private static final String CATEGORY_PARAM = "category";
    private static final String ALL_COURSES = "all_courses";

    public List<UserCourse> getCourses() throws Exception {
        return courseReportHelper.getCourses(getCategoryId());
    }

    @Override
    public String getTabName() {
        return getParam(CATEGORY_PARAM).orElse(ALL_COURSES);
    }

    private Integer getCategoryId() {
        return getIntParam(CATEGORY_PARAM);
    }

    /**
     * A missing parameter gives null. A value that is not an integer, such as abc, makes
     * Integer.parseInt throw NumberFormatException.
     */
    private Integer getIntParam(String name) {
        Optional<String> param = getParam(name);
        return param.isPresent() ? Integer.parseInt(param.get()) : null;
    }

    private Optional<String> getParam(String name) {
        return Optional.ofNullable(
                new StaticHttpContext().getRequest().getParameter(name)
        );
    }
}
