// Stand-in for Confluence: who watches which page or space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public interface NotificationManager {
    Notification getNotificationByUserAndPage(User user, AbstractPage page);

    Notification getNotificationByUserAndSpaceAndType(User user, Space space, ContentTypeEnum type);
}
