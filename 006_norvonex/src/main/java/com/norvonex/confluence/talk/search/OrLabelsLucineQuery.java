/*
 * Joins label terms with OR, so any one label matches.
 */
package com.norvonex.confluence.talk.search;

public class OrLabelsLucineQuery extends AbstractLabelsLucineQuery {

    @Override
    String getLabelsOperator() {
        return "OR";
    }
}
