/*
 * Quartz job that, when fired, takes the notification manager's current notifications and passes
 * them to the mail manager for sending.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.quartz.jobs.AbstractJob;
import com.norvonex.confluence.talk.notification.Notification;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class MailJob extends AbstractJob {

	public void doExecute(JobExecutionContext context) throws JobExecutionException {
		// The cast only succeeds if the job was scheduled with a MailJobDetail; any other job
		// detail raises ClassCastException.
		MailJobDetail jobDetail = (MailJobDetail)context.getJobDetail();
		List<Notification> notifications = jobDetail.getNotificationManager().getNotifications();
		jobDetail.getMailManager().sendNotifications(notifications);
	}
}
