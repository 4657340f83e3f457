/*
 * Passes LocalNotificationService.class to OptionalService. On get, it wraps whatever getService
 * returns in a new Workbox, whose constructor throws if that service is null.
 */
package com.norvonex.confluence.talk.workbox.optional;

import com.atlassian.mywork.service.LocalNotificationService;

public class WorkboxServiceFactory extends OptionalService<LocalNotificationService> {
    public WorkboxServiceFactory() {
        super(LocalNotificationService.class);
    }

    public Workbox get() {
        LocalNotificationService notificationService = getService();
        return new Workbox(notificationService);
    }
}
