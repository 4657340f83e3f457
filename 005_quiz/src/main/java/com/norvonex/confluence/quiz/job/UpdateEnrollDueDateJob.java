/*
 * A scheduled job that asks the course-state service to update entities that are overdue, and
 * returns a null response to the scheduler.
 */
package com.norvonex.confluence.quiz.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;

import javax.annotation.Nullable;

public class UpdateEnrollDueDateJob implements JobRunner {

    private CourseStateEntityService courseStateEntityService;

    public UpdateEnrollDueDateJob(CourseStateEntityService courseStateEntityService) {
        this.courseStateEntityService = courseStateEntityService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // The call runs without a transaction wrapper here, unlike the reminder job.
        courseStateEntityService.updateOverdueEntities();
        return null;
    }
}
