// Stand-in for Atlassian CQL: a field that takes <, <=, > and >=.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;

public interface RangeFieldHandler<V, R> {
    R build(RangeExpressionData expressionData, V value);
}
