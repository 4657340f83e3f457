// Stand-in for Confluence: the plain save context.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final SaveContext DEFAULT = new DefaultSaveContext(false, true, false);

    private final boolean suppressNotifications;
    private final boolean updateLastModifier;
    private final boolean suppressEvents;

    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
        this.suppressEvents = suppressEvents;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    public boolean isSuppressEvents() {
        return suppressEvents;
    }
}
