/*
 * Reminder row that ties a state id and a quiz id to an indexed time and carries two integer type
 * codes.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("QuizReminder")
public interface QuizReminder extends Entity
{
    @Indexed
    Integer getStateId();

    void setStateId(Integer stateId);

    @Indexed
    Long getQuizId();

    void setQuizId(Long quizId);

    @Indexed
    Long getTime();

    void setTime(Long time);

    Integer getType();

    void setType(Integer type);

    Integer getTypeOfEntity();

    void setTypeOfEntity(Integer type);
}
