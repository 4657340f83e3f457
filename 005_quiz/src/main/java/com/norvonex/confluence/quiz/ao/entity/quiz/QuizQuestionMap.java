/*
 * Places one question, by raw id, at a position in a quiz and under a QuestionCategory; the
 * category becomes the QUESTION_CATEGORY_ID column that QuestionCategoryImpl filters and sorts on.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("QuizQuestionMap")
public interface QuizQuestionMap extends Entity
{
    @Indexed
    void setQuizId(Long quizId);

    Long getQuizId();

    @Indexed
    void setQuestionId(Long questionId);

    Long getQuestionId();

    void setPosition(Integer position);

    Integer getPosition();

    void setQuestionCategory(QuestionCategory questionCategory);

    QuestionCategory getQuestionCategory();
}
