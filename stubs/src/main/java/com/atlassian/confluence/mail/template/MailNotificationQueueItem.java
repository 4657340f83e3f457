// Stand-in for Confluence: a queued notification mail.
package com.atlassian.confluence.mail.template;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.Task;

import standin.Host;

public abstract class MailNotificationQueueItem implements Task {
    public static UserAccessor getUserAccessor() {
        return Host.get().users();
    }
}
