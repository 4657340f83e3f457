// Stand-in for Atlassian CQL: a field that takes =, !=, IN and NOT IN.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;

public interface EqualityFieldHandler<V, R> {
    R build(EqualityExpressionData expressionData, V value);

    R build(SetExpressionData expressionData, Iterable<V> values);
}
