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

    public static Builder builder() {
        return new Builder();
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

    public static class Builder {
        private boolean suppressNotifications;
        private boolean updateLastModifier = true;
        private boolean suppressEvents;

        public Builder suppressNotifications(boolean suppressNotifications) {
            this.suppressNotifications = suppressNotifications;
            return this;
        }

        public Builder updateLastModifier(boolean updateLastModifier) {
            this.updateLastModifier = updateLastModifier;
            return this;
        }

        public Builder suppressEvents(boolean suppressEvents) {
            this.suppressEvents = suppressEvents;
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(suppressNotifications, updateLastModifier, suppressEvents);
        }
    }
}
