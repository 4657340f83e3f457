/*
 * Reads and creates course state rows through Active Objects. Each query is built from a WHERE
 * string with ? placeholders, and the returned arrays are turned into lists. Every lookup leaves
 * out rows whose DELETED flag is true, and the per-user list also leaves out rows flagged
 * DELETED_BY_USER. Status values 0 and 1 are matched together by both the active-by-course query
 * and the overdue query. create starts each row at status 0 with the not-started status history.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.utils.NumberHelper;
import com.norvonex.confluence.quiz.utils.StatusHistoryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultCourseStateEntityDao implements CourseStateEntityDao {
    private ActiveObjects ao;

    public DefaultCourseStateEntityDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<CourseStateEntity> getActiveEntitiesByCourseId(Long courseId) {
        // A null course id returns a new empty mutable list without querying.
        if (courseId == null) {
            return new ArrayList<>();
        }
        final String whereClause = "COURSE_ID = ? " +
                "AND (STATUS = ? OR STATUS = ?) " +
                "AND DELETED = ?";
        // Arguments fill the placeholders in order: the course id, the status values 0 and 1, then
        // false for DELETED.
        Query query = Query.select().where(whereClause, courseId, 0, 1, false);
        final CourseStateEntity[] courseStateEntities = ao.find(CourseStateEntity.class, query);
        return Stream.of(courseStateEntities).collect(Collectors.toList());
    }

    @Override
    public List<CourseStateEntity> getCourseStateEntities(List<Long> coursesIds, List<Integer> studentsIds, int offset, int limit) {
        // An empty course list returns an immutable empty list, so no query is built with an empty
        // IN list. A null list, or a null student list further on, would throw here.
        if (coursesIds.isEmpty()) {
            return Collections.emptyList();
        } else {
            Query query = Query.select().order("ID DESC");
            // An empty student list means no user filter, so states of every student in the given
            // courses are returned.
            if (!studentsIds.isEmpty()) {
                // Course and student ids are joined into the SQL text rather than bound. For
                // example, courses 3 and 7 become a comma-separated list inside COURSE_ID IN
                // (...), and only the DELETED flag is a bound parameter.
                final String whereClause = "COURSE_ID IN (" + NumberHelper.joinNumbersByComma(coursesIds) + ") " +
                        "AND USER_ID IN (" + NumberHelper.joinNumbersByComma(studentsIds) + ") " +
                        "AND DELETED = ?";
                // Results come newest first by ID, and limit and offset then page through them.
                // For example, offset 20 with limit 10 gives the 21st to 30th newest rows.
                query = query.where(whereClause, false).limit(limit).offset(offset);
            } else {
                final String whereClause = "COURSE_ID IN (" + NumberHelper.joinNumbersByComma(coursesIds) + ") " +
                        "AND DELETED = ?";
                query = query.where(whereClause, false).limit(limit).offset(offset);
            }

            return Arrays.stream(ao.find(CourseStateEntity.class, query)).collect(Collectors.toList());
        }
    }

    @Override
    public Optional<CourseStateEntity> getCourseStateEntity(Integer userId, Long courseId, Integer stateId) {
        // The state id, user id and course id must all match, and the row must not be deleted.
        // limit 1 keeps at most one row, and no match gives empty.
        CourseStateEntity[] courseStates = ao.find(CourseStateEntity.class,
                Query.select().where("ID = ? AND USER_ID = ? AND COURSE_ID = ? AND DELETED = ?",
                        stateId, userId, courseId, false).limit(1));
        return courseStates.length == 0 ? Optional.empty() : Optional.of(courseStates[0]);
    }

    @Override
    public List<CourseStateEntity> getCourseStateEntitiesByUser(int userId) {
        // Rows hidden by the user and rows deleted outright are both left out, and the rest come
        // newest first.
        final String whereClause = "USER_ID = ? AND DELETED_BY_USER = ? AND DELETED = ?";
        CourseStateEntity[] courseStates = ao.find(CourseStateEntity.class,
                Query.select().where(whereClause, userId, false, false).order("ID DESC"));
        return Arrays.stream(courseStates).collect(Collectors.toList());

    }

    @Override
    public List<CourseStateEntity> getCourseStateEntitiesOverdueByTime(int offset, int limit) {
        final String whereClause = "(STATUS = ? OR STATUS = ?) " +
                "AND DUE_DATE IS NOT NULL " +
                "AND DUE_DATE < ? " +
                "AND DELETED = ?";
        // The cutoff is the clock at the moment of the call. A status 0 or 1 row whose due date is
        // one millisecond earlier is included, but rows with no due date never are. Ascending ID
        // gives a fixed order for offset paging across batches.
        CourseStateEntity[] courseStates = ao.find(CourseStateEntity.class,
                Query.select()
                        .where(whereClause, 0, 1, System.currentTimeMillis()
                                , false)
                        .limit(limit).offset(offset).order("ID ASC"));
        return Arrays.stream(courseStates).collect(Collectors.toList());
    }

    @Override
    public CourseStateEntity create(Integer userId, Integer authorId, Long courseId, Long dueDate) {
        final long currentTime = System.currentTimeMillis();
        // Start and enrolled dates share one timestamp, and both deletion flags start false. A
        // null dueDate leaves the row out of the overdue query.
        return ao.create(CourseStateEntity.class,
                new DBParam("USER_ID", userId),
                new DBParam("AUTHOR", authorId),
                new DBParam("COURSE_ID", courseId),
                new DBParam("DELETED", false),
                new DBParam("DELETED_BY_USER", false),
                new DBParam("STATUS", 0),
                new DBParam("STATUS_HISTORY", StatusHistoryHelper.NOT_STARTED_STATUS_HISTORY),
                new DBParam("START_DATE", currentTime),
                new DBParam("ENROLLED_DATE", currentTime),
                new DBParam("DUE_DATE", dueDate)
        );
    }
}
