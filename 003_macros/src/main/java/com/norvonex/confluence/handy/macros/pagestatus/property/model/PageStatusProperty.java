/*
 * Describes the status chosen for a page as a JSON-mapped value object with final fields filled
 * from its builder. Status and set ids arrive as ints, are stored as decimal strings and parsed
 * back by the AsInt getters. Hosting defaults to "on-prem" and the other fields to empty strings,
 * and the no-argument JSON creator starts from those same values.
 */
package com.norvonex.confluence.handy.macros.pagestatus.property.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PageStatusProperty {
    @JsonProperty
    private final String statusId;
    @JsonProperty
    private final String setId;
    @JsonProperty
    private final String status;
    @JsonProperty
    private final String hosting;

    @JsonCreator
    private PageStatusProperty() {
        this(builder());
    }

    private PageStatusProperty(PageStatusPropertyBuilder builder) {
        statusId = builder.statusId;
        setId = builder.setId;
        status = builder.status;
        hosting = builder.hosting;
    }

    /**
     * Throws NumberFormatException while statusId is still the empty default, for example after
     * reading JSON without that key; a builder given 7 makes this return 7.
     */
    @JsonIgnore
    public int getStatusIdAsInt() {
        return Integer.parseInt(statusId);
    }

    @JsonIgnore
    public int getSetIdAsInt() {
        return Integer.parseInt(setId);
    }

    public static PageStatusPropertyBuilder builder() {
        return new PageStatusPropertyBuilder();
    }

    public static class PageStatusPropertyBuilder {
        private String statusId = "";
        private String setId = "";
        private String status = "";
        private String hosting = "on-prem";

        PageStatusPropertyBuilder() {
        }

        public PageStatusPropertyBuilder statusId(int statusId) {
            this.statusId = String.valueOf(statusId);
            return this;
        }

        /**
         * Fills the setId field; the method name differs from the field it writes.
         */
        public PageStatusPropertyBuilder statusSetId(int statusSetId) {
            this.setId = String.valueOf(statusSetId);
            return this;
        }

        public PageStatusPropertyBuilder status(String status) {
            this.status = status;
            return this;
        }

        public PageStatusPropertyBuilder hosting(String hosting) {
            this.hosting = hosting;
            return this;
        }

        public PageStatusProperty build() {
            return new PageStatusProperty(this);
        }
    }
}
