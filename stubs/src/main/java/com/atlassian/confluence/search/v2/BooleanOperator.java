// Stand-in for Confluence: how the terms of a text query combine.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator {
    AND, OR
}
