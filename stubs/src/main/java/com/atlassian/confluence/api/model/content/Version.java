// Stand-in for the Confluence Java API: a version of content or of a content property.
package com.atlassian.confluence.api.model.content;

public class Version {
    private int number;
    private boolean minorEdit;
    private String message;

    public static VersionBuilder builder() {
        return new VersionBuilder();
    }

    public static VersionBuilder builder(Version version) {
        VersionBuilder builder = new VersionBuilder();
        builder.version.number = version.number;
        builder.version.minorEdit = version.minorEdit;
        builder.version.message = version.message;
        return builder;
    }

    public int getNumber() {
        return number;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }

    public String getMessage() {
        return message;
    }

    public static class VersionBuilder {
        private final Version version = new Version();

        public VersionBuilder minorEdit(boolean minorEdit) {
            version.minorEdit = minorEdit;
            return this;
        }

        public VersionBuilder number(int number) {
            version.number = number;
            return this;
        }

        public VersionBuilder message(String message) {
            version.message = message;
            return this;
        }

        public Version build() {
            Version built = new Version();
            built.number = version.number;
            built.minorEdit = version.minorEdit;
            built.message = version.message;
            return built;
        }
    }
}
