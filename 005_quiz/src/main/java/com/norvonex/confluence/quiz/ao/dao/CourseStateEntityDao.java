/*
 * Declares queries for per-user course state records, by course, user, single state id or past due
 * date, with offset and limit paging on the broader searches, plus creation of a new state.
 * @Transactional makes Active Objects run each call in a transaction.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;

import java.util.List;
import java.util.Optional;

@Transactional
public interface CourseStateEntityDao {

    List<CourseStateEntity> getActiveEntitiesByCourseId(Long courseId);

    List<CourseStateEntity> getCourseStateEntities(List<Long> coursesIds, List<Integer> studentIds, int start, int limit);

    Optional<CourseStateEntity> getCourseStateEntity(Integer userId, Long courseId, Integer recordId);

    List<CourseStateEntity> getCourseStateEntitiesByUser(int userId);

    List<CourseStateEntity> getCourseStateEntitiesOverdueByTime(int offset, int limit);

    CourseStateEntity create(Integer userId, Integer authorId, Long courseId, Long dueDate);
}
