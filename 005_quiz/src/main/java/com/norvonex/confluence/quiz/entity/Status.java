/*
 * Integer status codes shared by state records and answers, from NOT_ENROLLED (-1) to OVERDUE (4),
 * with two range checks over them.
 */
package com.norvonex.confluence.quiz.entity;

import com.norvonex.confluence.quiz.ao.entity.AbstractStateEntity;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;

public class Status {
    public static final int NOT_ENROLLED = -1;
    public static final int NOT_STARTED = 0;
    public static final int STARTED = 1;
    public static final int FINISHED = 2;
    public static final int CANCELLED = 3;
    public static final int OVERDUE = 4;



    /**
     * True only for NOT_STARTED (0) and STARTED (1), because FINISHED (2) is the exclusive upper
     * bound.
     */
    public static boolean isActive(AbstractStateEntity stateEntity) {
        Integer status = stateEntity.getStatus();
        return NOT_STARTED <= status && status < FINISHED;
    }

    /**
     * True only for STARTED (1) and FINISHED (2), because both bounds are exclusive.
     */
    public static boolean hasProgress(Answer answer) {
        int status = answer.getStatus();
        return NOT_STARTED < status && status < CANCELLED;
    }
}
