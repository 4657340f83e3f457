/*
 * Wraps a stored course-state entity and passes most reads straight through to it, but works out
 * status and status history at call time. When the entity is active and its due date has passed,
 * it reports status 4 and a history generated for that status, and the entity itself is not
 * written. The completed date is returned wrapped in an Optional.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.StatusHistoryHelper;

import java.util.Optional;

/**
 * Wrapper for an entity {@link CourseStateEntity}. Helps to get current user's
 * status in real time
 */
public class CourseEnrollWrapper {

    private CourseStateEntity entity;

    public CourseEnrollWrapper(CourseStateEntity entity) {
        this.entity = entity;
    }

    /**
     * The result can change between calls on the same wrapper once the due date passes, because
     * the clock is checked on every call.
     */
    public int getStatus() {
        // 4 is the overdue status
        if (isActiveEntityOverdueByTime())
            return 4;
        return entity.getStatus();
    }

    public String getStatusHistory() {
        // The history is generated with status 4 so that it agrees with getStatus; the history
        // stored on the entity stays unchanged.
        if (isActiveEntityOverdueByTime())
            return StatusHistoryHelper.generateStatusHistory(4, entity);
        return entity.getStatusHistory();
    }

    public boolean wasStarted() {
        return StatusHistoryHelper.wasStartedEntity(entity);
    }

    public Integer getAuthor() {
        return entity.getAuthor();
    }

    public Long getStartDate() {
        return entity.getStartDate();
    }

    public CourseStateEntity getEntity() {
        return entity;
    }

    public Long getCourseId() {
        return entity.getCourseId();
    }

    public int getID() {
        return entity.getID();
    }

    public Integer getUserId() {
        return entity.getUserId();
    }

    public Long getEnrolledDate() {
        return entity.getEnrolledDate();
    }

    public Long getEndDate() {
        return entity.getEndDate();
    }

    public Long getDueDate() {
        return entity.getDueDate();
    }

    /**
     * A null completed date becomes an empty Optional instead of a null Long.
     */
    public Optional<Long> getCompletedDateOpt() {
        return Optional.ofNullable(entity.getCompletedDate());
    }

    public CourseSection[] getCourseSections() {
        return entity.getCourseSections();
    }

    public CourseModule[] getCourseModules() {
        return entity.getCourseModules();
    }

    /**
     * A null due date counts as never overdue, and the null check runs first so DueDateHelper
     * never receives null.
     */
    private boolean isOverdue(Long dueDate) {
        return (dueDate != null) && DueDateHelper.isOverdue(dueDate);
    }

    /**
     * Both checks must hold, so an entity that Status.isActive rejects is never reported as
     * overdue, whatever its due date.
     */
    private boolean isActiveEntityOverdueByTime() {
        return Status.isActive(entity) && isOverdue(entity.getDueDate());
    }
}
