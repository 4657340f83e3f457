/*
 * Joins label clauses with AND, so matches need every label.
 */
package com.norvonex.confluence.handy.macros.macro.card.search.query;

public class AndLabelsLucineQuery extends AbstractLabelsLucineQuery {
    @Override
    String getLabelsOperator() {
        return "AND";
    }
}
