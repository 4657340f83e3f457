/*
 * Joins label clauses with OR, so any label matches.
 */
package com.norvonex.confluence.handy.macros.macro.card.search.query;

public class OrLabelsLucineQuery extends AbstractLabelsLucineQuery {
    @Override
    String getLabelsOperator() {
        return "OR";
    }
}
