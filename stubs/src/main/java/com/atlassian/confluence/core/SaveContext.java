// Stand-in for Confluence: how a save of content is done.
package com.atlassian.confluence.core;

public interface SaveContext {
    boolean isSuppressNotifications();

    boolean isUpdateLastModifier();

    boolean isSuppressEvents();
}
