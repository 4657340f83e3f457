/*
 * String codes for an enrollment's state, plus codes for an enrollment that is not found and for a
 * quiz enrollment that was not restarted.
 */
package com.norvonex.confluence.quiz.utils.constants;

public class EnrollStates {
    public static final String ENROLL_NOT_FOUND = "ENROLL_NOT_FOUND";
    public static final String ENROLL_STARTED = "STARTED";
    public static final String ENROLL_NOT_STARTED = "NOT_STARTED";
    public static final String ENROLL_FINISHED = "FINISHED";
    public static final String ENROLL_OVERDUE = "OVERDUE";
    public static final String QUIZ_ENROLL_NOT_RESTARTED = "QUIZ_ENROLL_NOT_RESTARTED";
}
