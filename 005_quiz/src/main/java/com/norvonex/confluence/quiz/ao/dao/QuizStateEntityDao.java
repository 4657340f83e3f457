/*
 * Declares the lookup of each user's latest qualifying quiz state for one quiz, run inside a
 * transaction because of @Transactional.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;

import java.util.List;

@Transactional
public interface QuizStateEntityDao {
    List<QuizStateEntity> getStatesWithAttemptsByQuizId(Long quizId);
}
