/*
 * Registers the course workbox application with the My Work notification service under the plugin
 * key. WorkboxManager uses this same application name for course notifications.
 */
package com.norvonex.confluence.quiz.workbox;

import com.atlassian.mywork.service.RegistrationProvider;

public class CourseWorkboxRegistrationProvider implements RegistrationProvider {
    @Override
    public String getApplication() {
        return "com.norvonex.confluence.quiz.course.workbox";
    }

    @Override
    public String getPackage() {
        return "com.norvonex.confluence.quiz.course.workbox";
    }

    @Override
    public String getPluginId() {
        return "com.norvonex.confluence.quiz";
    }
}
