/*
 * Builds a label search string by quoting each label as labelText="…" and joining the terms with
 * the operator a subclass supplies.
 */
package com.norvonex.confluence.talk.search;

import java.util.StringJoiner;

public abstract class AbstractLabelsLucineQuery implements LabelsLucineQuery {

    private static final String PREFIX = "labelText=\"";
    private static final String SUFFIX = "\"";

    @Override
    public String getQuery(String[] labels) {
        StringJoiner stringJoiner = new StringJoiner(getDelimiter(), PREFIX, SUFFIX);
        for (String label : labels) {
            stringJoiner.add(label);
        }
        return stringJoiner.toString();
    }

    private String getDelimiter() {
        // Closing quote, operator, next prefix: with AND, ["a","b"] becomes labelText="a" AND
        // labelText="b".
        return SUFFIX + " " + getLabelsOperator() + " " + PREFIX;
    }

    abstract String getLabelsOperator();
}
