// Stand-in for the Atlassian scheduler API: the work of a scheduled job.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
