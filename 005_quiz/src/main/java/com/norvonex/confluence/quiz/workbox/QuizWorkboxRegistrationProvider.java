/*
 * Registers the quiz workbox application with the My Work notification service. WorkboxManager
 * assigns the same application name to quiz notifications.
 */
package com.norvonex.confluence.quiz.workbox;

import com.atlassian.mywork.service.RegistrationProvider;

public class QuizWorkboxRegistrationProvider implements RegistrationProvider {
    @Override
    public String getApplication() {
        return "com.norvonex.confluence.quiz.workbox";
    }

    @Override
    public String getPackage() {
        return "com.norvonex.confluence.quiz.workbox";
    }

    @Override
    public String getPluginId() {
        return "com.norvonex.confluence.quiz";
    }
}
