/*
 * Quartz job detail that carries the notification and mail managers to MailJob, which reads them
 * back through the two getters each time the job runs.
 */
package com.norvonex.confluence.talk.mail;

import com.norvonex.confluence.talk.notification.TalkNotificationManager;

import org.quartz.JobDetail;

public class MailJobDetail extends JobDetail {

	private TalkNotificationManager notificationManager;
	private TalkMailManager mailManager;
	
	public MailJobDetail(TalkNotificationManager notificationManager, TalkMailManager mailManager) {
		// The job name is the fixed simple class name, so every instance gets the same name.
		super(MailJobDetail.class.getSimpleName(), MailJob.class);
		this.notificationManager = notificationManager;
		this.mailManager = mailManager;
	}

	public TalkNotificationManager getNotificationManager() {
		return notificationManager;
	}

	public TalkMailManager getMailManager() {
		return mailManager;
	}
	
}
