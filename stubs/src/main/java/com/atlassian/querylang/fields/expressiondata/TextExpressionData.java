// Stand-in for Atlassian CQL: a clause with ~ and !~.
package com.atlassian.querylang.fields.expressiondata;

public class TextExpressionData implements ExpressionData {
    public enum Operator {
        CONTAINS, NOT_CONTAINS
    }

    private final Operator operator;

    public TextExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }
}
