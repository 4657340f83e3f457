/*
 * Computes and stores reminder times for quiz and course enrollments. The set methods add
 * reminders for one enrollment whenever ReminderTimeHelper yields a time. The update methods
 * rebuild every reminder of one kind for a course or quiz: they delete the existing ones, then
 * recompute from each stored state. Quiz reminders are keyed by session id, and course reminders
 * by the course state's own ID.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.norvonex.confluence.quiz.ao.dao.CourseStateEntityDao;
import com.norvonex.confluence.quiz.ao.dao.QuizStateEntityDao;
import com.norvonex.confluence.quiz.ao.dao.ReminderDao;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.utils.ReminderTimeHelper;

import java.util.List;

public class DefaultReminderService implements ReminderService {

    private ReminderDao reminderDao;
    private CourseStateEntityDao courseStateEntityDao;
    private QuizStateEntityDao quizStateEntityDao;

    public DefaultReminderService(ReminderDao reminderDao, CourseStateEntityDao courseStateEntityDao, QuizStateEntityDao quizStateEntityDao) {
        this.reminderDao = reminderDao;
        this.courseStateEntityDao = courseStateEntityDao;
        this.quizStateEntityDao = quizStateEntityDao;
    }

    @Override
    public void setQuizReminders(QuizParams params, QuizStateEntity entity) {
        // Creates two independent reminders, one a number of days after enrollment and one before
        // the due date; an empty Optional from the helper means that reminder is not created.
        ReminderTimeHelper.tryComputeDAEReminderTime(params.getEnrollmentReminder(), entity.getEnrolledDate(), entity.getDueDate())
                .ifPresent(time -> reminderDao.createQuizDAEReminder(entity.getSessionId(), entity.getQuizId(), time));
        ReminderTimeHelper.tryComputeDueDateReminderTime(params.getDueDateReminder(), entity.getDueDate())
                .ifPresent(time -> reminderDao.createQuizDueDateReminder(entity.getSessionId(), entity.getQuizId(), time));
    }

    @Override
    public void setCourseReminders(CourseSettings settings, CourseStateEntity entity) {
        // Courses get only the days-after-enrollment kind, using the reminder days saved in the
        // course settings.
        ReminderTimeHelper.tryComputeDAEReminderTime(settings.getReminderDays(), entity.getEnrolledDate(), entity.getDueDate())
                .ifPresent(time -> reminderDao.createCourseDAEReminder(entity.getID(), entity.getCourseId(), time));
    }

    @Override
    public void updateCourseDAEReminders(Long courseId, Integer daysAfterEnrollment) {
        // Old reminders are removed first, so a null day count clears them all without adding new
        // ones, and a new count leaves no old times behind.
        List<QuizReminder> quizReminders = reminderDao.findCourseDAEReminders(courseId);
        reminderDao.remove(quizReminders);
        if (daysAfterEnrollment != null) {
            // Only the states the DAO returns as active for the course are rescheduled.
            List<CourseStateEntity> entities = courseStateEntityDao.getActiveEntitiesByCourseId(courseId);
            for (CourseStateEntity entity : entities) {
                ReminderTimeHelper.tryComputeDAEReminderTime(daysAfterEnrollment, entity.getEnrolledDate(), entity.getDueDate())
                        .ifPresent(time -> reminderDao.createCourseDAEReminder(entity.getID(), entity.getCourseId(), time));
            }
        }
    }

    @Override
    public void updateQuizDAEReminders(Long quizId, Integer daysAfterEnrollment) {
        List<QuizReminder> quizReminders = reminderDao.findQuizDAEReminders(quizId);
        reminderDao.remove(quizReminders);
        if (daysAfterEnrollment != null) {
            // Each state from the DAO's per-quiz query for states with attempts is recomputed with
            // the new day count.
            List<QuizStateEntity> entities = quizStateEntityDao.getStatesWithAttemptsByQuizId(quizId);
            for (QuizStateEntity entity : entities) {
                ReminderTimeHelper.tryComputeDAEReminderTime(daysAfterEnrollment, entity.getEnrolledDate(), entity.getDueDate())
                        .ifPresent(time -> reminderDao.createQuizDAEReminder(entity.getSessionId(), entity.getQuizId(), time));
            }
        }
    }

    @Override
    public void updateQuizDueDateReminders(Long quizId, Integer daysBeforeDueDate) {
        List<QuizReminder> quizReminders = reminderDao.findQuizDueDateReminders(quizId);
        reminderDao.remove(quizReminders);
        if (daysBeforeDueDate != null) {
            List<QuizStateEntity> entities = quizStateEntityDao.getStatesWithAttemptsByQuizId(quizId);
            for (QuizStateEntity entity : entities) {
                // This reminder depends only on the due date and the days before it; the
                // enrollment date plays no part.
                ReminderTimeHelper.tryComputeDueDateReminderTime(daysBeforeDueDate, entity.getDueDate())
                        .ifPresent(time -> reminderDao.createQuizDueDateReminder(entity.getSessionId(), entity.getQuizId(), time));
            }
        }
    }
}
