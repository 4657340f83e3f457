/*
 * Adds a page manager to the base action and reads the questionId request parameter as a Long,
 * with a missing or empty value treated as null.
 */
package com.norvonex.confluence.quiz.action;

import com.norvonex.confluence.quiz.manager.QuizPageManager;

public class DefaultViewContentAction extends DefaultAction {
    protected QuizPageManager quizPageManager;

    public void setQuizPageManager(QuizPageManager quizPageManager) {
        this.quizPageManager = quizPageManager;
    }

    protected Long getQuestionId() {
        return (getParams().get("questionId") != null && !getParams().get("questionId")[0].isEmpty()) ?
                Long.valueOf(getParams().get("questionId")[0]) : null;
    }
}
