/*
 * Transactional contract for learners' progress through courses. It covers enrolling users with a
 * due date, starting a course at a module, recording quiz answers, moving between modules, and
 * querying and paging enrollment wrappers. It also covers deleting enrollments by course or by
 * user, and updating due dates and overdue states. Because the annotation sits on the interface,
 * every method runs in an Active Objects transaction.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@Transactional
public interface CourseStateEntityService {
    /**
     * The list form enrolls many users at once and returns state entities. The single-user form
     * returns an int and also takes the creating user.
     */
    List<CourseStateEntity> enroll(Long courseId, List<ConfluenceUser> users, String dueDate) throws Exception;

    int enroll(Long courseId, String userName, String userKey, String dueDate, ConfluenceUser creator) throws Exception;

    CourseStateEntity[] getActualStates(Long courseId, String dueDate);

    Set<Integer> getActualEnrolledUserIds(Long courseId);

    CourseStateEntity getLatestActualStates(Long courseId, String userKey);

    Optional<CourseEnrollWrapper> start(Integer userId, Long courseId, Integer moduleId);

    Optional<CourseEnrollWrapper> getCourseEnrollWrapper(Integer userId, Long courseId, Integer moduleId);

    /**
     * startAnswer, saveAnswer and moveToModule take a CourseEnrollWrapper, the same type that
     * start and getCourseEnrollWrapper return inside an Optional.
     */
    CourseAnswers startAnswer(Integer userId, Long courseId, Integer moduleId, Long quizId, int currentAttempt, CourseEnrollWrapper enrollWrapper) throws Exception;

    Optional<CourseAnswers> saveAnswer(Integer userId, Long courseId, Integer moduleId, Long questionId, long answer, CourseEnrollWrapper enrollWrapper);

    Optional<CourseAnswers> moveToModule(Integer userId, Long courseId, Integer moduleId, Long quizId, CourseEnrollWrapper enrollWrapper);

    CourseAnswers[] getAnswers(Long courseId, Long quizId);

    CourseAnswers[] getAnswers(Long courseId, Integer moduleId, long quizId);

    /**
     * offset and limit page the wrappers that match the given course and user id lists.
     */
    List<CourseEnrollWrapper> getCourseEnrollWrappers(List<Long> courseIds, List<Integer> users, int offset, int limit);

    /**
     * Takes the same two filters as getCourseEnrollWrappers but returns a count.
     */
    int countStates(List<Long> courses, List<Integer> users);

    List<CourseEnrollWrapper> getCourseEnrollWrappersByUser(String userKey);

    void delete(Long courseId, List<Integer> enrolledUserIds);

    void deleteByUser(String userKey, List<Integer> courseIds);

    CourseAnswers[] getAnswer(Integer userId, Long courseId, Integer moduleId, Long quizId, long parent);

    CourseAnswers[] findWatchingAnswer(Integer userId, Long courseId, Integer moduleId, long quizId);

    Optional<CourseStateEntity> getUnfinishedState(Integer entityId);

    /**
     * Returns a map from each wrapper whose due date changed to its DueDateChanges.
     */
    Map<CourseEnrollWrapper, DueDateChanges> updateDueDateAndGetUpdated(Long courseId, String dueDate, String dueDays);

    void updateOverdueEntities();
}
