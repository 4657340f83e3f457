// Stand-in for Atlassian CQL: a clause with = and !=.
package com.atlassian.querylang.fields.expressiondata;

public class EqualityExpressionData implements ExpressionData {
    public enum Operator {
        EQUALS, NOT_EQUALS
    }

    private final Operator operator;

    public EqualityExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }
}
