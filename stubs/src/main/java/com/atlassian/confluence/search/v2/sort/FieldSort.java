// Stand-in for Confluence: results by the first value of an index field, read as the given type.
package com.atlassian.confluence.search.v2.sort;

public class FieldSort extends AbstractSort {
    private final Type type;

    public FieldSort(String fieldName, Type type, Order order) {
        super(fieldName, order);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
