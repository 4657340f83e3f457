// Stand-in for Confluence: who watches which page or space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.List;

public interface NotificationManager {
    Notification getNotificationByUserAndPage(User user, AbstractPage page);

    Notification getNotificationByUserAndSpaceAndType(User user, Space space, ContentTypeEnum type);

    /** The watches of the content. */
    List<Notification> getNotificationsByContent(ContentEntityObject content);

    /** The watches of the space, of one content type or (null) of all. */
    List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type);

    /** Whether the user watches the page, or the space (the page's when the space is null). */
    boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page);

    /** Makes the user watch the content. */
    Notification addContentNotification(User user, ContentEntityObject content);
}
