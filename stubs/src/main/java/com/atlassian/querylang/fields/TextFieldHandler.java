// Stand-in for Atlassian CQL: a field that takes ~ and !~.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.TextExpressionData;

public interface TextFieldHandler<R> {
    R build(TextExpressionData expressionData, String value);
}
