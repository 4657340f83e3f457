/*
 * Stores, finds and deletes reminder rows through Active Objects. Each row holds a state id, an
 * entity id in QUIZ_ID, a fire time, a TYPE code and a TYPE_OF_ENTITY code. The create methods
 * differ only in the codes they pass to the one private createReminder. The finders filter on the
 * same codes, so both sides must keep the constants in step. Due reminders are found by comparing
 * TIME against the current clock, capped by a caller-given limit.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultReminderDao implements ReminderDao {
    /**
     * Codes written to the TYPE column. The DAE create and find methods use ENROLLMENT_TYPE, and
     * the due-date ones use DUE_DATE_TYPE.
     */
    private static final int ENROLLMENT_TYPE = 0;
    private static final int DUE_DATE_TYPE = 1;

    /**
     * Codes for TYPE_OF_ENTITY. Course reminders store the course id in the QUIZ_ID column, and
     * this code alone tells them apart from quiz reminders.
     */
    private static final int QUIZ_TYPE = 0;
    private static final int COURSE_TYPE = 1;

    private ActiveObjects ao;

    public DefaultReminderDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void createCourseDAEReminder(Integer stateId, Long id, Long reminderTime) {
        // Course reminders are created only with ENROLLMENT_TYPE here.
        createReminder(stateId, id, reminderTime, ENROLLMENT_TYPE, COURSE_TYPE);
    }

    @Override
    public void createQuizDAEReminder(Integer stateId, Long id, Long reminderTime) {
        createReminder(stateId, id, reminderTime, ENROLLMENT_TYPE, QUIZ_TYPE);
    }

    @Override
    public void createQuizDueDateReminder(Integer stateId, Long id, Long reminderTime) {
        createReminder(stateId, id, reminderTime, DUE_DATE_TYPE, QUIZ_TYPE);
    }

    @Override
    public List<QuizReminder> findCourseDAEReminders(Long courseId) {
        // A null id returns an empty list without querying; the two quiz finders below do the
        // same.
        if (courseId == null) {
            return new ArrayList<>();
        }
        // There is no TYPE filter here, so course reminders of any TYPE are returned, unlike the
        // quiz finders.
        QuizReminder[] reminders = ao.find(QuizReminder.class,
                Query.select()
                        .where("QUIZ_ID = ? AND TYPE_OF_ENTITY = ?", courseId, COURSE_TYPE));
        return Stream.of(reminders).collect(Collectors.toList());
    }

    @Override
    public List<QuizReminder> findQuizDAEReminders(Long quizId) {
        if (quizId == null) {
            return new ArrayList<>();
        }
        QuizReminder[] reminders = ao.find(QuizReminder.class,
                Query.select()
                        .where("QUIZ_ID = ? AND TYPE_OF_ENTITY = ? AND TYPE = ?", quizId, QUIZ_TYPE, ENROLLMENT_TYPE));
        return Stream.of(reminders).collect(Collectors.toList());
    }

    @Override
    public List<QuizReminder> findQuizDueDateReminders(Long quizId) {
        if (quizId == null) {
            return new ArrayList<>();
        }
        QuizReminder[] reminders = ao.find(QuizReminder.class,
                Query.select()
                        .where("QUIZ_ID = ? AND TYPE_OF_ENTITY = ? AND TYPE = ?", quizId, QUIZ_TYPE, DUE_DATE_TYPE));
        return Stream.of(reminders).collect(Collectors.toList());
    }

    @Override
    public List<QuizReminder> findQuizReminders(int limit) {
        // Selects quiz reminders whose TIME is before now. For example, a reminder at 1000 is due
        // once the clock reads 1001. The limit caps how many come back, and with no order clause
        // the order is not set.
        QuizReminder[] reminders = ao.find(QuizReminder.class,
                Query.select()
                        .where("TIME < ? AND TYPE_OF_ENTITY = ?", System.currentTimeMillis(), QUIZ_TYPE)
                        .limit(limit));
        return Stream.of(reminders).collect(Collectors.toList());
    }

    @Override
    public List<QuizReminder> findCourseReminders(int limit) {
        // The same due check as for quizzes, restricted to course reminders.
        QuizReminder[] reminders = ao.find(QuizReminder.class,
                Query.select()
                        .where("TIME < ? AND TYPE_OF_ENTITY = ?", System.currentTimeMillis(), COURSE_TYPE)
                        .limit(limit));
        return Stream.of(reminders).collect(Collectors.toList());
    }

    @Override
    public void remove(List<QuizReminder> reminders) {
        // All the given reminders are deleted in one call. The list is copied into an array
        // because delete takes an array of entities.
        ao.delete(reminders.toArray(new QuizReminder[0]));
    }

    @Override
    public void remove(QuizReminder reminder) {
        ao.delete(reminder);
    }

    /**
     * The parameters are primitives, so a null stateId, id or reminderTime passed to a public
     * create method throws on unboxing.
     */
    private void createReminder(int stateId, long quizId, long reminderTime, int type, int typeOfEntity) {
        ao.create(QuizReminder.class,
                new DBParam("STATE_ID", stateId),
                new DBParam("QUIZ_ID", quizId),
                new DBParam("TIME", reminderTime),
                new DBParam("TYPE", type),
                new DBParam("TYPE_OF_ENTITY", typeOfEntity));
    }
}
