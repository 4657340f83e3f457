/*
 * Declares creation, lookup and removal of quiz and course reminders, each tied to a state id, an
 * entity id and a reminder time. The finders return either one entity's reminders of one kind or
 * up to a limit of reminders already due. @Transactional runs each call in a transaction.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;

import java.util.List;

@Transactional
public interface ReminderDao {
    void createQuizDAEReminder(Integer stateId, Long quizId, Long reminderTime);

    void createQuizDueDateReminder(Integer stateId, Long quizId, Long reminderTime);

    void createCourseDAEReminder(Integer stateId, Long courseId, Long reminderTime);

    List<QuizReminder> findCourseDAEReminders(Long courseId);

    List<QuizReminder> findQuizDAEReminders(Long quizId);

    List<QuizReminder> findQuizDueDateReminders(Long quizId);

    List<QuizReminder> findQuizReminders(int limit);

    List<QuizReminder> findCourseReminders(int limit);

    void remove(List<QuizReminder> reminders);

    void remove(QuizReminder reminder);
}
