/*
 * Sends the pending Talk notifications by mail, all within one transaction. New-reply, like and
 * priority-change notifications are each fetched from NotificationService and passed to
 * TalkMailManager, in that order. A run reports success once that transaction call returns.
 */
package com.norvonex.confluence.talk.job;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.talk.mail.TalkMailManager;
import com.norvonex.confluence.talk.notification.TalkLikesReplyNotification;
import com.norvonex.confluence.talk.notification.TalkNewRepliesNotification;
import com.norvonex.confluence.talk.notification.TalkPriorityChangeNotification;
import com.norvonex.confluence.talk.service.NotificationService;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component("talkMailJob")
public class MailJob implements JobRunner {

    private final NotificationService notificationService;

    private TalkMailManager mailManager;

    private TransactionTemplate transactionTemplate;

    public MailJob(NotificationService notificationService, TalkMailManager mailManager, TransactionTemplate transactionTemplate) {
        this.notificationService = notificationService;
        this.mailManager = mailManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // All three fetch-and-send pairs run inside one TransactionTemplate callback, so the
        // notification reads and the mail manager's handling of them share a single transaction.
        transactionTemplate.execute(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                // Each list is sent before the next kind is fetched: replies first, then likes,
                // then priority changes.
                List<TalkNewRepliesNotification> repliesNotifications = notificationService.getRepliesNotifications();
                mailManager.sendRepliesNotifications(repliesNotifications);

                List<TalkLikesReplyNotification> likesReplyNotifications = notificationService.getLikesNotifications();
                mailManager.sendLikesNotifications(likesReplyNotifications);

                List<TalkPriorityChangeNotification> priorityChangeNotifications = notificationService.getPrioritiesNotifications();
                mailManager.sendPrioritiesNotifications(priorityChangeNotifications);
                // The callback's return value is never used by runJob.
                return null;
            }
        });
        // This line is reached only when execute returns normally.
        return JobRunnerResponse.success();
    }

}
