/*
 * Maps a due-date timestamp to one of three int codes by asking DueDateHelper whether it is
 * overdue, then whether it is upcoming.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.norvonex.confluence.quiz.utils.DueDateHelper;

/**
 * Class-wrapper for due date statuses.
 */
public class DueDateStatus {

    public static final int FUTURE = 0;
    public static final int UPCOMING = 1;
    public static final int OVERDUE = 2;

    /**
     * The overdue check comes first, so a date that passes both checks gets OVERDUE.
     */
    public static int getDueDateStatus(Long dueDate) {
        if (DueDateHelper.isOverdue(dueDate))
            return OVERDUE;
        else if (DueDateHelper.isUpcoming(dueDate))
            return UPCOMING;
        else
            return FUTURE;
    }
}
