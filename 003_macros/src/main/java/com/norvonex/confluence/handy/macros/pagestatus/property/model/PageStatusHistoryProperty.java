/*
 * Holds the change history of a page status as a JSON-mapped value object whose fields are final
 * and filled only from its builder. The builder starts every field at an empty string or an empty
 * mutable collection, and the no-argument creator used when reading JSON begins from those same
 * defaults, so keys missing from the stored JSON keep them. The last change timestamp is kept as
 * text and turned back into a number on request.
 */
package com.norvonex.confluence.handy.macros.pagestatus.property.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PageStatusHistoryProperty {
    @JsonProperty
    private final String author;
    @JsonProperty
    private final Set<String> authorUserKeys;
    @JsonProperty
    private final Set<String> authorAccountIds;
    @JsonProperty
    private final String lastChangeTimestamp;
    @JsonProperty
    private final String lastChangeTimestampDate;
    @JsonProperty
    private final List<PageStatusHistoryChange> changes;

    /**
     * Jackson's creation entry point; it starts from the builder defaults instead of leaving the
     * final fields null.
     */
    @JsonCreator
    private PageStatusHistoryProperty() {
        this(builder());
    }

    PageStatusHistoryProperty(PageStatusHistoryPropertyBuilder builder) {
        author = builder.author;
        authorUserKeys = builder.authorUserKeys;
        authorAccountIds = builder.authorAccountIds;
        lastChangeTimestamp = builder.lastChangeTimestamp;
        changes = builder.changes;
        lastChangeTimestampDate = builder.lastChangeTimestampDate;
    }

    /**
     * Parses the stored text: a builder given 1234 stores "1234" and this returns 1234, while the
     * empty default makes it throw NumberFormatException. JsonIgnore keeps this getter out of the
     * serialized properties.
     */
    @JsonIgnore
    public long getLastChangeTimestampAsLong() {
        return Long.parseLong(lastChangeTimestamp);
    }

    public static PageStatusHistoryPropertyBuilder builder() {
        return new PageStatusHistoryPropertyBuilder();
    }

    public static class PageStatusHistoryPropertyBuilder {
        private String author = "";
        private Set<String> authorUserKeys = new HashSet<>();
        private Set<String> authorAccountIds = new HashSet<>();
        private String lastChangeTimestamp = "";
        private String lastChangeTimestampDate = "";
        private List<PageStatusHistoryChange> changes = new ArrayList<>();

        PageStatusHistoryPropertyBuilder() {
        }

        public PageStatusHistoryPropertyBuilder author(String author) {
            this.author = author;
            return this;
        }

        /**
         * Stores the given set itself, not a copy, so later changes the caller makes to that set
         * show up in the built property.
         */
        public PageStatusHistoryPropertyBuilder authorUserKeys(Set<String> authorUserKeys) {
            this.authorUserKeys = authorUserKeys;
            return this;
        }

        public PageStatusHistoryPropertyBuilder authorAccountIds(Set<String> authorAccountIds) {
            this.authorAccountIds = authorAccountIds;
            return this;
        }

        public PageStatusHistoryPropertyBuilder lastChangeTimestamp(long lastChangeTimestamp) {
            this.lastChangeTimestamp = String.valueOf(lastChangeTimestamp);
            return this;
        }

        public PageStatusHistoryPropertyBuilder lastChangeTimestampDate(String lastChangeTimestampDate) {
            this.lastChangeTimestampDate = lastChangeTimestampDate;
            return this;
        }

        public PageStatusHistoryPropertyBuilder changes(List<PageStatusHistoryChange> changes) {
            this.changes = changes;
            return this;
        }

        public PageStatusHistoryProperty build() {
            return new PageStatusHistoryProperty(this);
        }
    }
}
