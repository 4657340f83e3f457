/*
 * Supplies the application key, package and plugin id for reminder notifications; the application
 * key matches the one WorkboxManager sets on each notification.
 */
package com.norvonex.confluence.handy.macros.workbox;

import com.atlassian.mywork.service.RegistrationProvider;

public class ReminderWorkboxRegistrationProvider implements RegistrationProvider {

    @Override
    public String getApplication() {
        return "com.norvonex.confluence.handy.macros.workbox";
    }

    @Override
    public String getPackage() {
        return "com.norvonex.confluence.handy.macros.workbox";
    }

    @Override
    public String getPluginId() {
        return "com.norvonex.confluence.handy.macros";
    }

}
