// Stand-in for the Confluence Java API: the type of content.
package com.atlassian.confluence.api.model.content;

import java.util.Arrays;

public final class ContentType {
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");
    public static final ContentType COMMENT = new ContentType("comment");
    public static final ContentType ATTACHMENT = new ContentType("attachment");

    private final String type;

    private ContentType(String type) {
        this.type = type;
    }

    /** The type of the host's content type name (page, blogpost, comment, attachment). */
    public static ContentType valueOf(String type) {
        return Arrays.stream(new ContentType[] {PAGE, BLOG_POST, COMMENT, ATTACHMENT})
                .filter(t -> t.type.equals(type)).findFirst().orElseGet(() -> new ContentType(type));
    }

    public boolean in(ContentType... types) {
        return Arrays.asList(types).contains(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && type.equals(((ContentType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
