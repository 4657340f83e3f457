/*
 * Declares how reminders are set from a quiz or course state's settings, and how the reminders
 * stored for a page are updated when its DAE or due-date value changes.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;

/**
 * The annotation on the type covers all five methods.
 */
@Transactional
public interface ReminderService {

    void setQuizReminders(QuizParams settings, QuizStateEntity quizState);

    void setCourseReminders(CourseSettings settings, CourseStateEntity courseState);

    void updateCourseDAEReminders(Long pageId, Integer dae);

    void updateQuizDAEReminders(Long pageId, Integer dae);

    void updateQuizDueDateReminders(Long pageId, Integer newDueDate);

}
