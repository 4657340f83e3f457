// Stand-in for Atlassian CQL: the direction of an ORDER BY.
package com.atlassian.querylang.query;

public enum OrderDirection {
    ASC, DESC
}
