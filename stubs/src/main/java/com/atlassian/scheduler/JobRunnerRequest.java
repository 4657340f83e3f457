// Stand-in for the Atlassian scheduler API: one run of a scheduled job.
package com.atlassian.scheduler;

import java.util.Date;

public interface JobRunnerRequest {
    Date getStartTime();
}
