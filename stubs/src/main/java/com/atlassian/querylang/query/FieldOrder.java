// Stand-in for Atlassian CQL: what a field handler gives for ORDER BY its field.
package com.atlassian.querylang.query;

public interface FieldOrder {
}
