// Stand-in for the workbox (MyWork) API: puts notifications in users' workboxes.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.concurrent.Future;

public interface LocalNotificationService {
    Future<Notification> createOrUpdate(String username, Notification notification);
}
