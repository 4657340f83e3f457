/*
 * Transactional contract for listing the courses open to the current user, each keyed by its
 * settings with its categories.
 */
package com.norvonex.confluence.quiz.ao.service.learning;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;

import java.util.Map;

@Transactional
public interface LearningService {
    Map<CourseSettings, CourseCategory[]> getAvailableCourses(Integer categoryId);
}
