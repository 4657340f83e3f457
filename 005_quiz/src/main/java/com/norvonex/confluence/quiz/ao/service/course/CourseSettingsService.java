/*
 * Transactional contract for per-course settings records. These cover the description, display
 * order, expanded state, reminder text and days, due date and due days, self-enrollment type and
 * groups, linked categories, and the course image. get returns an Optional, while getOrCreate
 * returns the entity directly.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseImage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Transactional
public interface CourseSettingsService {
    void setExpanded(Long courseId, Boolean expanded);

    void setDesc(Long courseId, String desc);

    void setOrder(Long courseId, Integer order);

    void setReminderDesc(Long courseId, String desc);

    void setReminderDays(Long courseId, Integer days);

    void addCategory(Long courseId, Integer categoryId);

    void deleteCategory(Long courseId, Integer categoryId);

    void setDueDate(Long courseId, String dueDate);

    void setDueDays(Long courseId, String dueDays);

    void setSelfEnrollmentType(Long courseId, Integer selfEnrollmentType);

    void setSelfEnrollmentGroups(Long courseId, String selfEnrollmentGroups);

    String setImage(AbstractPage page, CourseImage image);

    CourseSettings getOrCreate(Long courseId);

    Optional<CourseSettings> get(Long courseId);

    /**
     * Takes a list of course ids and returns their settings in a map keyed by course id, so many
     * courses are handled in one call.
     */
    Map<Long, CourseSettings> getCourseSettingsByCourseIdsMap(List<Long> courseIds);
}
