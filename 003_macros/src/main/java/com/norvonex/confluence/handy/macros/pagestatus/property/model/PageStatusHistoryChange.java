/*
 * Immutable entry in a page's status history, holding who changed the status, the new and optional
 * previous set and status ids, and when. Ids and the timestamp are kept as strings, as they appear
 * in the stored JSON; the builder converts numbers into them and the AsInt and AsLong getters
 * parse them back. Entries order newest first, so sorted collections put the latest change at the
 * front.
 */
package com.norvonex.confluence.handy.macros.pagestatus.property.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Optional;

import lombok.Value;
import lombok.experimental.NonFinal;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

/**
 * Lombok supplies getters, equals, hashCode and toString over all fields, and NonFinal leaves the
 * class open to subclassing; unknown JSON properties are ignored when reading.
 */
@Value
@NonFinal
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageStatusHistoryChange implements Comparable<PageStatusHistoryChange> {
    @JsonProperty
    String authorUserKey;
    @JsonProperty
    String authorAccountId;
    @JsonProperty
    String statusId;
    @JsonProperty
    String setId;
    /**
     * Omitted from the JSON when null or empty, so the first entry of a history carries no
     * previous ids.
     */
    @JsonProperty
    @JsonInclude(NON_EMPTY)
    String prevStatusId;
    @JsonProperty
    @JsonInclude(NON_EMPTY)
    String prevSetId;
    /**
     * Epoch milliseconds as a decimal string; the comparison and date getters parse it.
     */
    @JsonProperty
    String timestamp;
    @JsonProperty
    String date;
    
    /**
     * Jackson creates instances through this constructor, so any property absent from the JSON
     * keeps the builder default, such as the empty string for ids and null for previous ids and
     * the timestamp.
     */
    @JsonCreator
    private PageStatusHistoryChange() {
        this(builder());
    }
    
    PageStatusHistoryChange(PageStatusHistoryChangeBuilder builder) {
        this.authorUserKey = builder.authorUserKey;
        this.authorAccountId = builder.authorAccountId;
        this.statusId = builder.statusId;
        this.setId = builder.setId;
        this.prevStatusId = builder.prevStatusId;
        this.prevSetId = builder.prevSetId;
        this.timestamp = builder.timestamp;
        this.date = builder.date;
    }
    
    /**
     * Throws NumberFormatException when statusId is the builder default empty string or otherwise
     * not numeric.
     */
    @JsonIgnore
    public int getStatusIdAsInt() {
        return Integer.parseInt(statusId);
    }
    
    @JsonIgnore
    public int getSetIdAsInt() {
        return Integer.parseInt(setId);
    }
    
    @JsonIgnore
    public Optional<Integer> getPreviousStatusId() {
        // A null Integer passed to the builder is stored as null and yields an empty Optional
        // here.
        return prevStatusId == null ? Optional.empty() : Optional.of(Integer.parseInt(prevStatusId));
    }
    
    @JsonIgnore
    public Optional<Integer> getPreviousSetId() {
        return prevSetId == null ? Optional.empty() : Optional.of(Integer.parseInt(prevSetId));
    }
    
    /**
     * Throws NumberFormatException if no timestamp was set, since the builder default is null;
     * compareTo and getModificationDate both depend on it.
     */
    @JsonIgnore
    public long getTimestampAsLong() {
        return Long.parseLong(timestamp);
    }
    
    @JsonIgnore
    public Date getModificationDate() {
        return new Date(getTimestampAsLong());
    }
    
    // Orders changes newest first
    @Override
    public int compareTo(PageStatusHistoryChange other) {
        // Arguments are reversed: for this at 2000 and other at 1000, Long.compare(1000, 2000) is
        // negative, so the newer entry sorts first; equal timestamps compare as zero.
        return Long.compare(other.getTimestampAsLong(), getTimestampAsLong());
    }
    
    public static PageStatusHistoryChangeBuilder builder() {
        return new PageStatusHistoryChangeBuilder();
    }
    
    public static class PageStatusHistoryChangeBuilder {
        /**
         * Defaults used when a setter is not called: empty strings for most fields, null for the
         * previous ids so they are omitted, and null for the timestamp.
         */
        private String authorUserKey = "";
        private String authorAccountId = "";
        private String statusId = "";
        private String setId = "";
        private String prevStatusId = null;
        private String prevSetId = null;
        private String timestamp;
        private String date = "";
        
        PageStatusHistoryChangeBuilder() {
        }
        
        public PageStatusHistoryChangeBuilder authorUserKey(String authorUserKey) {
            this.authorUserKey = authorUserKey;
            return this;
        }
        
        public PageStatusHistoryChangeBuilder authorAccountId(String authorAccountId) {
            this.authorAccountId = authorAccountId;
            return this;
        }
        
        /**
         * Stores the int as its decimal string, so 3 becomes "3".
         */
        public PageStatusHistoryChangeBuilder statusId(int statusId) {
            this.statusId = String.valueOf(statusId);
            return this;
        }
        
        public PageStatusHistoryChangeBuilder setId(int setId) {
            this.setId = String.valueOf(setId);
            return this;
        }
        
        public PageStatusHistoryChangeBuilder prevStatusId(Integer prevStatusId) {
            // A null Integer stays a null field; String.valueOf would yield "null".
            this.prevStatusId = prevStatusId == null ? null : String.valueOf(prevStatusId);
            return this;
        }
        
        public PageStatusHistoryChangeBuilder prevSetId(Integer prevSetId) {
            this.prevSetId = prevSetId == null ? null : String.valueOf(prevSetId);
            return this;
        }
        
        public PageStatusHistoryChangeBuilder timestamp(long timestamp) {
            this.timestamp = String.valueOf(timestamp);
            return this;
        }
        
        public PageStatusHistoryChangeBuilder date(String date) {
            this.date = date;
            return this;
        }
        
        public PageStatusHistoryChange build() {
            return new PageStatusHistoryChange(this);
        }
        
    }
}
