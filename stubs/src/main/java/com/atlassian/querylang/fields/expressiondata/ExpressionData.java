// Stand-in for Atlassian CQL: the operator of one CQL clause; operators named NOT_... negate.
package com.atlassian.querylang.fields.expressiondata;

public interface ExpressionData {
    Enum<?> getOperator();
}
