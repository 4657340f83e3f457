/*
 * Shared supertype that CourseStateEntity and QuizStateEntity both extend. It gives each the same
 * columns: a numeric status, enrolled, start, end and due times held as Long values, and two
 * deletion flags.
 */
package com.norvonex.confluence.quiz.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;

@Polymorphic
public interface AbstractStateEntity extends Entity
{
    void setStatus(Integer status);

    Integer getStatus();

    void setEnrolledDate(Long time);

    Long getEnrolledDate();

    void setStartDate(Long time);

    Long getStartDate();

    void setEndDate(Long time);

    Long getEndDate();

    void setDueDate(Long time);

    Long getDueDate();

    void setDeleted(Boolean deleted);

    Boolean getDeleted();

    /**
     * A separate column from deleted, and each flag is set on its own, so code that filters out
     * deleted rows must choose which flag to check.
     */
    void setDeletedByUser(Boolean deleted);

    Boolean getDeletedByUser();
}
