/*
 * Transactional contract for the links between quizzes and questions: adding and removing a pair,
 * listing a quiz's questions or a question's quizzes, counting, reordering, and changing a link's
 * category.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;

import java.util.List;

@Transactional
public interface QuizQuestionMapService {
    void add(Long quizId, Long questionId, QuestionCategory category);

    void remove(Long quizId, Long questionId);

    QuizQuestionMap[] getQuestions(Long quizId);

    int getQuestionsCount(Long quizId);

    QuizQuestionMap[] getQuizzes(Long questionId);

    void reorder(Long quizId, List<Long> ids);

    void setCategory(Long quizId, Long id, Integer categoryId);
}
