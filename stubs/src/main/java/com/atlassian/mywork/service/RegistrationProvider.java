// Stand-in for the workbox (MyWork) API: a plugin's registration of its notifications.
package com.atlassian.mywork.service;

public interface RegistrationProvider {
    String getApplication();

    String getPackage();

    String getPluginId();
}
