// Stand-in for Confluence: words, "phrases" and prefix* of an analysed index field, joined by the operator.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

public class TextFieldQuery implements SearchQuery {
    private final String fieldName;
    private final String rawQuery;
    private final BooleanOperator operator;

    public TextFieldQuery(String fieldName, String rawQuery, BooleanOperator operator) {
        this.fieldName = fieldName;
        this.rawQuery = rawQuery;
        this.operator = operator;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public BooleanOperator getOperator() {
        return operator;
    }
}
