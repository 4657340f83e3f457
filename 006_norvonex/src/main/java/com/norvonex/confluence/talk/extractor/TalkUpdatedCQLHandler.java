/*
 * Lets CQL filter and sort by the "talkUpdated" index field that TalkExtractor fills with
 * eight-digit year-month-day strings. The base class handles the date parsing and range logic;
 * this subclass supplies the field name, the range query builder and the sort.
 */
package com.norvonex.confluence.talk.extractor;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.AbstractSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class TalkUpdatedCQLHandler extends AbstractDateRangeFieldHandler{

    public TalkUpdatedCQLHandler() {
        super("talkUpdated");
    }

    @Override
    protected DateRangeQuery.Builder newDateRangeBuilder() {
        return DateRangeQuery.newDateRangeQuery("talkUpdated");
    }

    @Override
    protected SearchSort getSearchSort(SearchSort.Order order) {
        return new AbstractSort("talkUpdated", order) {
            @Override
            public SearchSort expand() {
                // The sort is a LONG field sort. Eight-digit year-month-day stamps compare as
                // numbers in calendar order, so numeric sorting matches chronological order.
                return new FieldSort("talkUpdated", SearchSort.Type.LONG, order);
            }
        };
    }
}
