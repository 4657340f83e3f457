// Stand-in for the Confluence Java API: the body of content in one representation.
package com.atlassian.confluence.api.model.content;

public class ContentBody implements FormattedBody {
    private Content content;
    private ContentRepresentation representation;
    private String value;

    public static ContentBodyBuilder contentBodyBuilder() {
        return new ContentBodyBuilder();
    }

    public String getValue() {
        return value;
    }

    public ContentRepresentation getRepresentation() {
        return representation;
    }

    public static class ContentBodyBuilder {
        private final ContentBody body = new ContentBody();

        public ContentBodyBuilder content(Content content) {
            body.content = content;
            return this;
        }

        public ContentBodyBuilder representation(ContentRepresentation representation) {
            body.representation = representation;
            return this;
        }

        public ContentBodyBuilder value(String value) {
            body.value = value;
            return this;
        }

        /**
         * Returns the builder's own body, so later builder calls change it. Confluence's builder
         * makes a new ContentBody on each build.
         */
        public ContentBody build() {
            return body;
        }
    }
}
