// Stand-in for the Confluence Java API: a piece of content as the API model shows it.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Content {
    private ContentId id;
    private ContentType type;
    private String title;
    private Space space;
    private ContentStatus status;
    private Map<ContentRepresentation, ContentBody> body = new HashMap<>();
    private List<Content> ancestors = List.of();
    private Version version;
    private Map<LinkType, Link> links = new HashMap<>();

    public static ContentBuilder builder(ContentType type, ContentId id) {
        ContentBuilder builder = new ContentBuilder();
        builder.content.type = type;
        builder.content.id = id;
        return builder;
    }

    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public Map<ContentRepresentation, ContentBody> getBody() {
        return body;
    }

    public List<Content> getAncestors() {
        return ancestors;
    }

    public Version getVersion() {
        return version;
    }

    public Map<LinkType, Link> getLinks() {
        return links;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Content && Objects.equals(id, ((Content) o).id)
                && Objects.equals(version == null ? null : version.getNumber(),
                ((Content) o).version == null ? null : ((Content) o).version.getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public static class ContentBuilder {
        private final Content content = new Content();

        public ContentBuilder title(String title) {
            content.title = title;
            return this;
        }

        public ContentBuilder space(Space space) {
            content.space = space;
            return this;
        }

        public ContentBuilder status(ContentStatus status) {
            content.status = status;
            return this;
        }

        public ContentBuilder body(ContentBody body) {
            content.body.put(body.getRepresentation(), body);
            return this;
        }

        public ContentBuilder ancestors(List<Content> ancestors) {
            content.ancestors = ancestors;
            return this;
        }

        public ContentBuilder version(Version version) {
            content.version = version;
            return this;
        }

        public ContentBuilder links(Map<LinkType, Link> links) {
            content.links = links;
            return this;
        }

        /**
         * Hands out the builder's own Content, so later builder calls still change it and a second
         * build returns the same object. Confluence's builder makes a new Content on each build.
         */
        public Content build() {
            return content;
        }
    }
}
