/*
 * Delegate that Active Objects calls for QuestionCategory.getQuizQuestionMap, holding the category
 * it was constructed with.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import java.sql.SQLException;

import net.java.ao.Query;

public class QuestionCategoryImpl {

    private QuestionCategory questionCategory;

    public QuestionCategoryImpl(QuestionCategory questionCategory) {
        this.questionCategory = questionCategory;
    }

    public QuizQuestionMap[] getQuizQuestionMap() throws SQLException {
        // Matches map rows whose QUESTION_CATEGORY_ID, the column behind
        // QuizQuestionMap.setQuestionCategory, equals this category's id, sorted by POSITION with
        // ID breaking ties.
        Query query = Query.select().where("QUESTION_CATEGORY_ID = ?", questionCategory.getID()).order("POSITION ASC, ID ASC");
        return questionCategory.getEntityManager().find(QuizQuestionMap.class, query);
    }

}
