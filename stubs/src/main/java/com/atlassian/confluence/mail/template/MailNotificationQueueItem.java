// Stand-in for Confluence: a queued notification mail.
package com.atlassian.confluence.mail.template;

import com.atlassian.core.task.Task;

public abstract class MailNotificationQueueItem implements Task {
}
