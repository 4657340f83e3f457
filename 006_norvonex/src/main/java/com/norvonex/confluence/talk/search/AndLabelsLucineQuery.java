/*
 * Joins label terms with AND, so all labels must match.
 */
package com.norvonex.confluence.talk.search;

public class AndLabelsLucineQuery extends AbstractLabelsLucineQuery {

    @Override
    String getLabelsOperator() {
        return "AND";
    }
}
