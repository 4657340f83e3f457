/*
 * Contract for turning an array of labels into one query string.
 */
package com.norvonex.confluence.talk.search;

public interface LabelsLucineQuery {

    String getQuery(String[] labels);
}
