/*
 * Turns an array of label names into one search query string.
 */
package com.norvonex.confluence.handy.macros.macro.card.search.query;

public interface LabelsLucineQuery {
    String getQuery(final String[] labels);
}
