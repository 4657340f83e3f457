/*
 * A scheduled job that processes quiz reminders and then course reminders, both inside one
 * transaction from the injected transaction template.
 */
package com.norvonex.confluence.quiz.job;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.quiz.manager.ReminderController;

import javax.annotation.Nullable;

public class SendRemindersJob implements JobRunner {

    private TransactionTemplate transactionTemplate;
    private ReminderController controller;

    public SendRemindersJob(ReminderController controller, TransactionTemplate transactionTemplate) {
        this.controller = controller;
        this.transactionTemplate = transactionTemplate;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Both calls run in the same transaction. An exception from the quiz reminders leaves the
        // callback before the course reminders run.
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                controller.processQuizReminders();
                controller.processCourseReminders();
                return null;
            }
        });
        // The job always returns a null response, with no status reported to the scheduler.
        return null;
    }
}
