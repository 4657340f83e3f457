// Stand-in for Confluence: content whose date field lies in a range (either end may be open).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Date;

public class DateRangeQuery implements SearchQuery {
    private final String fieldName;
    private final Date from;
    private final Date to;
    private final boolean includeFrom;
    private final boolean includeTo;

    public DateRangeQuery(Date from, Date to, boolean includeFrom, boolean includeTo, String fieldName) {
        this.fieldName = fieldName;
        this.from = from;
        this.to = to;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
    }

    public static Builder newDateRangeQuery(String fieldName) {
        return new Builder(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public boolean isIncludeFrom() {
        return includeFrom;
    }

    public boolean isIncludeTo() {
        return includeTo;
    }

    public static class Builder {
        private final String fieldName;
        private Date from;
        private Date to;
        private boolean includeFrom = true;
        private boolean includeTo = true;

        Builder(String fieldName) {
            this.fieldName = fieldName;
        }

        public Builder fromDate(Date from) {
            this.from = from;
            return this;
        }

        public Builder toDate(Date to) {
            this.to = to;
            return this;
        }

        public Builder includeFrom(boolean includeFrom) {
            this.includeFrom = includeFrom;
            return this;
        }

        public Builder includeTo(boolean includeTo) {
            this.includeTo = includeTo;
            return this;
        }

        public DateRangeQuery build() {
            return new DateRangeQuery(from, to, includeFrom, includeTo, fieldName);
        }
    }
}
