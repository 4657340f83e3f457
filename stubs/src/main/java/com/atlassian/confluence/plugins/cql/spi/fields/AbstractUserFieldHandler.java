// Stand-in for Confluence CQL: a CQL field of users (=, !=, IN, NOT IN; a user name or currentUser()).
package com.atlassian.confluence.plugins.cql.spi.fields;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;
import com.atlassian.sal.api.user.UserKey;

import java.util.EnumSet;

public abstract class AbstractUserFieldHandler extends BaseFieldHandler
        implements EqualityFieldHandler<String, V2SearchQueryWrapper> {
    private final UserAccessor userAccessor;

    /** The users are looked up in the given accessor, or in the host's when it is null. */
    protected AbstractUserFieldHandler(String fieldName, UserAccessor userAccessor) {
        super(fieldName, true);
        this.userAccessor = userAccessor;
    }

    protected abstract String getIndexFieldName();

    protected abstract SearchQuery createUserQuery(String userName);

    public SearchQuery createUserQuery(UserKey userKey, String userName) {
        return createUserQuery(userName);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(),
                EnumSet.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS));
        return V2FieldHandlerHelper.wrapV2Search(userQuery(value), expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        return V2FieldHandlerHelper.wrapV2Search(V2FieldHandlerHelper.joinSingleValueQueries(values, this::userQuery), expressionData);
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        return new V2SearchSortWrapper(new FieldSort(getIndexFieldName(), SearchSort.Type.STRING,
                direction == OrderDirection.DESC ? SearchSort.Order.DESCENDING : SearchSort.Order.ASCENDING));
    }

    private SearchQuery userQuery(String userName) {
        ConfluenceUser user = (userAccessor != null ? userAccessor : standin.Host.get().users()).getUserByName(userName);
        return createUserQuery(user == null ? null : user.getKey(), userName);
    }
}
