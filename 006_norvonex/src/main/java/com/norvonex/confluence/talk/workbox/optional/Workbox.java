/*
 * Holds a LocalNotificationService given at construction. Guava's checkNotNull rejects null, so
 * getLocalNotificationService never returns null. WorkboxServiceFactory builds instances and
 * WorkboxAccessor caches one.
 */
package com.norvonex.confluence.talk.workbox.optional;

import com.atlassian.mywork.service.LocalNotificationService;
import com.google.common.base.Preconditions;

public class Workbox {
    
    private LocalNotificationService localNotificationService;

    public Workbox(LocalNotificationService localNotificationService) {
        this.localNotificationService = Preconditions.checkNotNull(localNotificationService, "localNotificationService");
    }

    public LocalNotificationService getLocalNotificationService() {
        return localNotificationService;
    }
}
