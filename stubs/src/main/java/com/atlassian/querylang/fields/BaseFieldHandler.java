// Stand-in for Atlassian CQL: a CQL field (a cql-query-field module); it implements the handler interfaces of the operators it takes.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Set;

public abstract class BaseFieldHandler {
    private final String fieldName;
    private final boolean orderSupported;

    protected BaseFieldHandler(String fieldName, boolean orderSupported) {
        this.fieldName = fieldName;
        this.orderSupported = orderSupported;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isOrderSupported() {
        return orderSupported;
    }

    /** ORDER BY this field. */
    public FieldOrder buildOrder(OrderDirection direction) {
        throw new IllegalArgumentException("CQL: cannot order by " + fieldName);
    }

    /** Refuses a clause whose operator the field does not take. */
    protected <T> void validateSupportedOp(T op, Set<T> supportedOps) {
        if (!supportedOps.contains(op)) {
            throw new IllegalArgumentException("CQL: field " + fieldName + " does not take " + op);
        }
    }
}
