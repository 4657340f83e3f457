// Stand-in for Atlassian CQL: a clause with <, <=, > and >=.
package com.atlassian.querylang.fields.expressiondata;

public class RangeExpressionData implements ExpressionData {
    public enum Operator {
        LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS
    }

    private final Operator operator;

    public RangeExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }
}
