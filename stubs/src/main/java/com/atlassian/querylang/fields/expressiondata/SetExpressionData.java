// Stand-in for Atlassian CQL: a clause with IN and NOT IN.
package com.atlassian.querylang.fields.expressiondata;

public class SetExpressionData implements ExpressionData {
    public enum Operator {
        IN, NOT_IN
    }

    private final Operator operator;

    public SetExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }
}
