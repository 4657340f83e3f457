/*
 * Named, ordered group of questions in a quiz, keyed by an indexed quiz id; its @Implementation
 * class supplies getQuizQuestionMap, ordered by position and then id.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("QuestionCategory")
@Implementation(QuestionCategoryImpl.class)
public interface QuestionCategory extends Entity {
    @Indexed
    void setQuizId(Long quizId);

    Long getQuizId();

    void setName(String name);

    String getName();

    void setOrder(Integer order);

    Integer getOrder();

    @OneToMany
    QuizQuestionMap[] getQuizQuestionMap();
}
