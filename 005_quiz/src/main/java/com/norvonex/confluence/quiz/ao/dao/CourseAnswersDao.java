/*
 * Declares two ways to mark a course module answer finished: one records a pass directly, the
 * other weighs a completed quiz's score. Both return the answer, or empty.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;

import java.util.Optional;

public interface CourseAnswersDao {

    Optional<CourseAnswers> saveAnswer(CourseAnswers courseAnswers, CourseStateEntity courseState);

    Optional<CourseAnswers> saveAnswer(CourseAnswers courseAnswers, QuizStateEntity completedQuiz, CourseStateEntity courseState);

}
