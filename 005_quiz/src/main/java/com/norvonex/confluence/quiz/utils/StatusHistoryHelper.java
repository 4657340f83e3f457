package com.norvonex.confluence.quiz.utils;

import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.entity.StatusHistoryEvent;

/**
 * A course state's status history: events "status:time", newest first, separated by commas, e.g.
 * "2:1700000300000,1:1700000200000,0". Statuses: 0 not started, 1 started, 2 finished, 3
 * cancelled, 4 overdue.
 */
public class StatusHistoryHelper {

    /**
     * The history of a state that was never changed: a lone status with no time.
     */
    public static final String NOT_STARTED_STATUS_HISTORY = "0";

    /**
     * The entity's history with an event of the status put first. Its time is the entity's date
     * for that status (enrolled, started, completed or ended), or now when it has none.
     */
    public static String generateStatusHistory(int status, CourseStateEntity entity) {
        Long time;
        switch (status) {
            case 0:
                time = entity.getEnrolledDate();
                break;
            case 1:
                time = entity.getStartDate();
                break;
            case 2:
                // Finished uses the completion date, or else the end date.
                time = entity.getCompletedDate() != null ? entity.getCompletedDate() : entity.getEndDate();
                break;
            case 4:
                time = entity.getEndDate();
                break;
            // Cancelled (3) and unknown statuses always take the current time.
            default:
                time = null;
        }
        // E.g. "1:1700000200000"; a missing date takes the current time.
        String event = status + ":" + (time != null ? time : System.currentTimeMillis());
        String history = entity.getStatusHistory();
        // The new event goes first to keep the history newest first.
        return history == null || history.isEmpty() ? event : event + "," + history;
    }

    public static boolean wasStartedEntity(CourseStateEntity entity) {
        String history = entity.getStatusHistory();
        if (history == null || history.isEmpty()) {
            return false;
        }
        // Every event is checked, so a state that was started and later finished or cancelled
        // still counts as started.
        for (String event : history.split(",")) {
            if (new StatusHistoryEvent(event).getStatus() == 1) {
                return true;
            }
        }
        return false;
    }
}
