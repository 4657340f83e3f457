/*
 * Implements RegistrationProvider with fixed identifiers and holds no state. Application and
 * package return the same string, and the plugin id is a separate value.
 */
package com.norvonex.confluence.talk.workbox.optional;

import com.atlassian.mywork.service.RegistrationProvider;

public class WorkboxRegistrationProvider implements RegistrationProvider {
    @Override
    public String getApplication() {
        return "com.norvonex.confluence.talk.workbox";
    }

    @Override
    public String getPackage() {
        return "com.norvonex.confluence.talk.workbox";
    }

    @Override
    public String getPluginId() {
        return "com.norvonex.confluence.talk.confluence-talk-plugin";
    }
}
