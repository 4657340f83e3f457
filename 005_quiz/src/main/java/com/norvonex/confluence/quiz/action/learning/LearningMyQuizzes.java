/*
 * Backs the my-quizzes tab, exposing the current user's quiz answers from QuizResultsHelper, which
 * must be injected before getAnswers is called.
 */
package com.norvonex.confluence.quiz.action.learning;

import com.norvonex.confluence.quiz.manager.QuizResultsHelper;

public class LearningMyQuizzes extends AbstractLearningAction {

    private QuizResultsHelper quizResultsHelper;

    public void setQuizResultsHelper(QuizResultsHelper quizResultsHelper) {
        this.quizResultsHelper = quizResultsHelper;
    }

    public QuizResultsHelper.Answers getAnswers() {
        return quizResultsHelper.getAnswersForCurrentUser();
    }

    @Override
    public String getTabName() {
        return "my-quizzes";
    }
}
