/*
 * Registers the plugin with the workbox. The application and package both use the id that
 * TalkWorkboxManager stamps on its notifications, and getPluginId names the owning plugin.
 */
package com.norvonex.confluence.talk.workbox;

import com.atlassian.mywork.service.RegistrationProvider;

public class WorkboxRegistrationProvider implements RegistrationProvider {
    private static final String PACKAGE_NAME = "com.norvonex.confluence.talk.workbox";

    @Override
    public String getApplication() {
        return PACKAGE_NAME;
    }

    @Override
    public String getPackage() {
        return PACKAGE_NAME;
    }

    @Override
    public String getPluginId() {
        return "com.norvonex.confluence.talk.confluence-talk-plugin";
    }
}
