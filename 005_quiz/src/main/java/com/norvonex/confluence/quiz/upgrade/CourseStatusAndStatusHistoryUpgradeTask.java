/*
 * Rebuilds course state rows for model version 6: it fills a missing enrolled date from the start
 * date, re-derives the status and writes a comma-separated status history. upgrade pages through
 * every row in ID order and sends each one to a migrate method chosen by its stored status. That
 * method sets status, end date and history in memory, and upgrade saves the row afterwards. Each
 * history is built from per-status events produced by StatusHistoryHelper. The current status's
 * event comes first, followed by earlier ones back to not started.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.StatusHistoryHelper;

import net.java.ao.Query;

public class CourseStatusAndStatusHistoryUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * Page size for the ID-ordered scan; offset paging stays correct because the query has no
     * filter, so changed statuses never shift rows between pages.
     */
    private static final int LIMIT = 100;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("6");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("5"))) {
            ao.migrate(CourseStateEntity.class);
            CourseStateEntity[] courseStateEntities;
            int offset = 0;
            do {
                courseStateEntities = ao.find(CourseStateEntity.class,
                        Query.select()
                                .limit(LIMIT)
                                .offset(offset)
                                .order("ID ASC"));

                for (CourseStateEntity courseStateEntity : courseStateEntities) {
                    // A missing enrolled date takes the start date whatever the status, before any
                    // status logic runs.
                    if (courseStateEntity.getEnrolledDate() == null) {
                        courseStateEntity.setEnrolledDate(courseStateEntity.getStartDate());
                    }
                    // statuses: 0 not started, 1 started, 2 finished, 3 cancelled, 4 overdue
                    switch (courseStateEntity.getStatus()) {
                        case 0:
                            migrateNotStartedEntity(courseStateEntity);
                            break;
                        case 1:
                            migrateStartedEntity(courseStateEntity);
                            break;
                        case 3:
                            migrateCancelledEntity(ao, courseStateEntity);
                            break;
                        case 4:
                            migrateOverdueEntity(courseStateEntity);
                            break;
                        // Status 2 and any code outside 0 to 4 land here and are handled as
                        // finished.
                        default:
                            migrateFinishedEntity(courseStateEntity);
                    }
                    // One save per row, after its migrate method has set all fields.
                    courseStateEntity.save();
                }
                offset += LIMIT;
            } while (courseStateEntities.length == LIMIT);
        }
    }

    /**
     * An overdue row keeps status 4; its end date becomes the due date and its history records
     * overdue then not started, with no started event.
     */
    private void migrateOverdueEntity(CourseStateEntity courseStateEntity) {
        courseStateEntity.setEndDate(courseStateEntity.getDueDate());
        courseStateEntity.setStatusHistory(joinStatusHistoryEvents(
                overdueEvent(courseStateEntity),
                notStartedEvent(courseStateEntity)));
    }

    /**
     * Joins already built event strings with commas in the given order; a single event is returned
     * unchanged.
     */
    private String joinStatusHistoryEvents(final String... events) {
        return String.join(",", events);
    }

    /**
     * A not-started row whose due date has passed becomes overdue (4) and ends on its due date;
     * otherwise only the not-started history is written.
     */
    private void migrateNotStartedEntity(CourseStateEntity courseStateEntity) {
        if (isOverdue(courseStateEntity.getDueDate())) {
            courseStateEntity.setStatus(4);
            courseStateEntity.setEndDate(courseStateEntity.getDueDate());
            courseStateEntity.setStatusHistory(joinStatusHistoryEvents(
                    overdueEvent(courseStateEntity),
                    notStartedEvent(courseStateEntity)));
        } else {
            courseStateEntity.setStatusHistory(notStartedEvent(courseStateEntity));
        }
    }

    /**
     * A null due date never counts as overdue, so DueDateHelper is only asked about a real
     * timestamp.
     */
    private boolean isOverdue(final Long dueDate) {
        return dueDate != null && DueDateHelper.isOverdue(dueDate);
    }

    /**
     * Same branching as not started, but the history also carries the started event between
     * overdue and not started.
     */
    private void migrateStartedEntity(CourseStateEntity courseStateEntity) {
        if (isOverdue(courseStateEntity.getDueDate())) {
            courseStateEntity.setStatus(4);
            courseStateEntity.setEndDate(courseStateEntity.getDueDate());
            courseStateEntity.setStatusHistory(joinStatusHistoryEvents(
                    overdueEvent(courseStateEntity),
                    startedEvent(courseStateEntity),
                    notStartedEvent(courseStateEntity)));
        } else {
            courseStateEntity.setStatusHistory(joinStatusHistoryEvents(
                    startedEvent(courseStateEntity),
                    notStartedEvent(courseStateEntity)));
        }
    }

    /**
     * Cancelled status is removed. A row with at least one graded answer for its attempt goes back
     * to started (1), otherwise to not started (0), and its end date is left as it was.
     */
    private void migrateCancelledEntity(ActiveObjects ao, CourseStateEntity courseStateEntity) {
        if (hasAnyPassedOrFailedAnswer(ao, courseStateEntity)) {
            courseStateEntity.setStatus(1);
            courseStateEntity.setStatusHistory(
                    joinStatusHistoryEvents(
                            startedEvent(courseStateEntity),
                            notStartedEvent(courseStateEntity)));
        } else {
            courseStateEntity.setStatus(0);
            courseStateEntity.setStatusHistory(notStartedEvent(courseStateEntity));
        }
    }

    /**
     * A finished row stays finished only when no course modules are linked. Otherwise a row
     * without a due date reverts to started with its end date cleared. A row with a due date
     * becomes overdue and ends on that date, whether or not the date has passed.
     */
    private void migrateFinishedEntity(CourseStateEntity courseStateEntity) {
        if (isAllModulesCompleted(courseStateEntity)) {
            courseStateEntity.setStatusHistory(
                    joinStatusHistoryEvents(
                            finishedEvent(courseStateEntity),
                            startedEvent(courseStateEntity),
                            notStartedEvent(courseStateEntity)));
        } else if (courseStateEntity.getDueDate() == null) {
            courseStateEntity.setStatus(1);
            courseStateEntity.setEndDate(null);
            courseStateEntity.setStatusHistory(
                    joinStatusHistoryEvents(
                            startedEvent(courseStateEntity),
                            notStartedEvent(courseStateEntity)));
        } else {
            courseStateEntity.setStatus(4);
            courseStateEntity.setEndDate(courseStateEntity.getDueDate());
            courseStateEntity.setStatusHistory(
                    joinStatusHistoryEvents(
                            overdueEvent(courseStateEntity),
                            startedEvent(courseStateEntity),
                            notStartedEvent(courseStateEntity)));
        }
    }

    /**
     * True exactly when the linked module array is empty.
     */
    private boolean isAllModulesCompleted(final CourseStateEntity courseStateEntity) {
        return courseStateEntity.getCourseModules().length == 0;
    }

    /**
     * Each event helper passes a fixed status code to StatusHistoryHelper: 2 finished, 4 overdue,
     * 0 not started, 1 started.
     */
    private String finishedEvent(final CourseStateEntity courseStateEntity) {
        return StatusHistoryHelper.generateStatusHistory(2, courseStateEntity);
    }

    private String overdueEvent(final CourseStateEntity courseStateEntity) {
        return StatusHistoryHelper.generateStatusHistory(4, courseStateEntity);
    }

    private String notStartedEvent(final CourseStateEntity courseStateEntity) {
        return StatusHistoryHelper.generateStatusHistory(0, courseStateEntity);
    }

    private String startedEvent(final CourseStateEntity courseStateEntity) {
        return StatusHistoryHelper.generateStatusHistory(1, courseStateEntity);
    }

    /**
     * Looks for one answer with the same user, course and author whose ATTEMPT equals the state's
     * start date and whose PASSED is set; limit 1 because only existence matters.
     */
    private boolean hasAnyPassedOrFailedAnswer(ActiveObjects ao, CourseStateEntity courseCourseStateEntity) {
        CourseAnswers[] courseAnswers = ao.find(CourseAnswers.class,
                Query.select().where("USER_ID = ? AND COURSE_ID = ? AND AUTHOR = ? AND ATTEMPT = ? AND PASSED IS NOT NULL",
                        courseCourseStateEntity.getUserId(),
                        courseCourseStateEntity.getCourseId(),
                        courseCourseStateEntity.getAuthor(),
                        courseCourseStateEntity.getStartDate())
                        .limit(1));
        return courseAnswers.length > 0;
    }
}
