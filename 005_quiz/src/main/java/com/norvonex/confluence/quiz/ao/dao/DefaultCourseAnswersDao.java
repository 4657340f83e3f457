/*
 * Marks a course module answer finished and updates the related course state and quiz records
 * through Active Objects. Given non-null arguments, the two-argument saveAnswer always records a
 * pass. The three-argument saveAnswer records a pass only when the quiz's correct count reaches
 * its target; otherwise it records a failure only if the quiz's attempt count is zero. On a pass,
 * both versions delete the matching module from the course state, so the state's module list
 * shrinks as modules are finished. A null argument makes either method return empty without saving
 * anything.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;

import java.util.Optional;

public class DefaultCourseAnswersDao implements CourseAnswersDao {
    private ActiveObjects ao;

    public DefaultCourseAnswersDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<CourseAnswers> saveAnswer(CourseAnswers currentCourseQuizAnswers, CourseStateEntity currentCourseState) {
        if (currentCourseQuizAnswers != null && currentCourseState != null) {
            currentCourseQuizAnswers.setPassed(true);
            currentCourseQuizAnswers.setWatching(false);
            final long currentTime = System.currentTimeMillis();
            currentCourseQuizAnswers.setEndTime(currentTime);
            // Progress 2 is the value that both pass paths write. The failure path leaves progress
            // unchanged.
            currentCourseQuizAnswers.setProgress(2);
            currentCourseQuizAnswers.save();

            // The answer is saved first, and only then is its module removed from the course
            // state.
            removeCompletedModule(currentCourseQuizAnswers, currentCourseState);

            return Optional.of(currentCourseQuizAnswers);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<CourseAnswers> saveAnswer(CourseAnswers currentCourseQuizAnswers, QuizStateEntity completedQuiz, CourseStateEntity currentCourseState) {
        if (currentCourseQuizAnswers != null && completedQuiz != null && currentCourseState != null) {
            int quizScore = completedQuiz.getCorrect();
            int targetScore = completedQuiz.getTarget();
            // A score equal to the target counts as a pass. For example, 3 correct against a
            // target of 4 fails, while 4 against 4 goes to the else branch and passes.
            if (quizScore < targetScore) {
                // While the attempt count is not zero, nothing is saved and empty is returned, so
                // the caller sees the same result as for null input.
                if (completedQuiz.getAttempts() == 0) {
                    currentCourseQuizAnswers.setPassed(false);
                    final long currentTime = System.currentTimeMillis();
                    currentCourseQuizAnswers.setEndTime(currentTime);
                    currentCourseQuizAnswers.setWatching(false);
                    currentCourseQuizAnswers.save();

                    // A failed final attempt leaves the quiz not completed, and the answer is no
                    // longer being watched.
                    completedQuiz.setCompleted(false);
                    completedQuiz.save();
                }
                return Optional.empty();
            } else {
                currentCourseQuizAnswers.setPassed(true);
                currentCourseQuizAnswers.setProgress(2);
                final long currentTime = System.currentTimeMillis();
                currentCourseQuizAnswers.setEndTime(currentTime);
                currentCourseQuizAnswers.setWatching(false);
                currentCourseQuizAnswers.save();

                removeCompletedModule(currentCourseQuizAnswers, currentCourseState);

                // The quiz is marked completed only after the answer is saved and the module is
                // deleted.
                completedQuiz.setCompleted(true);
                completedQuiz.save();

                return Optional.of(currentCourseQuizAnswers);
            }
        }
        return Optional.empty();
    }

    /**
     * Deletes the course state's module whose id equals the answer's module id. If no module
     * matches, nothing is deleted.
     */
    private void removeCompletedModule(CourseAnswers currentCourseQuizAnswers, CourseStateEntity currentCourseState) {
        CourseModule[] modules = currentCourseState.getCourseModules();
        for (CourseModule module : modules) {
            // The loop stops at the first match, so only one module row is deleted per call, even
            // if several share the id.
            if (module.getModuleId().equals(currentCourseQuizAnswers.getModuleId())) {
                ao.delete(module);
                break;
            }
        }
    }
}
