/*
 * Builds a label search query in which each label becomes a labelText="..." clause. Subclasses
 * supply the operator that joins the clauses.
 */
package com.norvonex.confluence.handy.macros.macro.card.search.query;

import java.util.StringJoiner;

public abstract class AbstractLabelsLucineQuery implements LabelsLucineQuery {
    private static final String PREFIX = "labelText=\"";
    private static final String SUFFIX = "\"";

    @Override
    public String getQuery(final String[] labels) {
        final StringJoiner stringJoiner = new StringJoiner(getDelimiter(), PREFIX, SUFFIX);
        for (String label : labels) {
            stringJoiner.add(label);
        }
        return stringJoiner.toString();
    }

    private String getDelimiter() {
        // The delimiter closes one clause and opens the next, so ["x","y"] with operator AND gives
        // labelText="x" AND labelText="y".
        return SUFFIX + " " + getLabelsOperator() + " " + PREFIX;
    }

    abstract String getLabelsOperator();

}
