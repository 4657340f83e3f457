// Stand-in for the Atlassian scheduler API: how a run of a job ended.
package com.atlassian.scheduler;

/**
 * Only success responses exist here. The scheduler API also has failed and aborted outcomes.
 */
public final class JobRunnerResponse {
    private final String message;

    private JobRunnerResponse(String message) {
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(null);
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(message);
    }

    public String getMessage() {
        return message;
    }
}
