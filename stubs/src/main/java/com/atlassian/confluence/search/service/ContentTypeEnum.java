// Stand-in for Confluence: the kinds of content.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost"), COMMENT("comment"), ATTACHMENT("attachment"), SPACE("space"), CUSTOM("custom");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    public static ContentTypeEnum getByRepresentation(String representation) {
        for (ContentTypeEnum type : values()) {
            if (type.representation.equals(representation)) {
                return type;
            }
        }
        return null;
    }
}
