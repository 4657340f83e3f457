package com.norvonex.confluence.quiz.entity.course;

/**
 * The class contains constants for possible settings of self enrollment.
 */
public class CourseSelfEnrollmentType {
    /**
     * Boxed Integer constants; compare them with equals, not ==, since values outside the
     * small-integer cache would not be shared instances.
     */
    public static final Integer NO_ONE = 0;
    public static final Integer ANYONE = 1;
    public static final Integer LOGGED_IN_USERS = 2;
    public static final Integer SPECIFIC_GROUPS = 3;
}
