// Stand-in for the Confluence Java API: a JSON property stored on content.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

public class JsonContentProperty {
    private Content content;
    private String key;
    private JsonString value;
    private Version version;

    public static ContentPropertyBuilder builder() {
        return new ContentPropertyBuilder();
    }

    public static ContentPropertyBuilder builder(JsonContentProperty other) {
        return builder().content(other.content).key(other.key).value(other.value).version(other.version);
    }

    public Content getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public JsonString getValue() {
        return value;
    }

    public Version getVersion() {
        return version;
    }

    public static class ContentPropertyBuilder {
        private final JsonContentProperty property = new JsonContentProperty();

        public ContentPropertyBuilder content(Content content) {
            property.content = content;
            return this;
        }

        public ContentPropertyBuilder key(String key) {
            property.key = key;
            return this;
        }

        public ContentPropertyBuilder value(JsonString value) {
            property.value = value;
            return this;
        }

        public ContentPropertyBuilder version(Version version) {
            property.version = version;
            return this;
        }

        public JsonContentProperty build() {
            JsonContentProperty built = new JsonContentProperty();
            built.content = property.content;
            built.key = property.key;
            built.value = property.value;
            built.version = property.version;
            return built;
        }
    }
}
