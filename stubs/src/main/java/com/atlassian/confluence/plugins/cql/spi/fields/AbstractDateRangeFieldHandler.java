// Stand-in for Confluence CQL: a CQL field of dates (=, !=, IN, NOT IN, <, <=, >, >=; "yyyy-MM-dd", "yyyy-MM-dd HH:mm", or now("-2d")).
package com.atlassian.confluence.plugins.cql.spi.fields;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.RangeFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractDateRangeFieldHandler extends BaseFieldHandler
        implements EqualityFieldHandler<String, V2SearchQueryWrapper>, RangeFieldHandler<String, V2SearchQueryWrapper> {

    protected AbstractDateRangeFieldHandler(String fieldName) {
        super(fieldName, true);
    }

    protected abstract DateRangeQuery.Builder newDateRangeBuilder();

    protected abstract SearchSort getSearchSort(SearchSort.Order order);

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        return new V2SearchSortWrapper(getSearchSort(direction == OrderDirection.DESC ? SearchSort.Order.DESCENDING : SearchSort.Order.ASCENDING));
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        return V2FieldHandlerHelper.wrapV2Search(within(value), expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        return V2FieldHandlerHelper.wrapV2Search(V2FieldHandlerHelper.joinSingleValueQueries(values, this::within), expressionData);
    }

    /** A date means its whole day, a date with a time its whole minute: "< d" is before it, "<= d" up to its end. */
    @Override
    public V2SearchQueryWrapper build(RangeExpressionData expressionData, String value) {
        Date[] span = span(value);
        DateRangeQuery.Builder builder = newDateRangeBuilder();
        switch (expressionData.getOperator()) {
            case LESS_THAN -> builder.toDate(span[0]).includeTo(false);
            case LESS_THAN_OR_EQUALS -> builder.toDate(span[1]).includeTo(false);
            case GREATER_THAN -> builder.fromDate(span[1]).includeFrom(true);
            default -> builder.fromDate(span[0]).includeFrom(true);
        }
        return V2FieldHandlerHelper.wrapV2Search(builder.build(), expressionData);
    }

    private SearchQuery within(String value) {
        Date[] span = span(value);
        return newDateRangeBuilder().fromDate(span[0]).includeFrom(true).toDate(span[1]).includeTo(false).build();
    }

    private Date[] span(String value) {
        String text = value.trim().replace('/', '-');
        boolean withTime = text.length() > 10;
        try {
            Date start = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            end.add(withTime ? Calendar.MINUTE : Calendar.DAY_OF_MONTH, 1);
            return new Date[] {start, end.getTime()};
        } catch (ParseException e) {
            throw new IllegalArgumentException("CQL: " + getFieldName() + " takes a date as yyyy-MM-dd or yyyy-MM-dd HH:mm, not " + value);
        }
    }
}
