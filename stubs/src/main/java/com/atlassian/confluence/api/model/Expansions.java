// Stand-in for the Confluence Java API: a set of expansions.
package com.atlassian.confluence.api.model;

import java.util.List;

public class Expansions {
    private final List<Expansion> expansions;

    public Expansions(Expansion... expansions) {
        this.expansions = List.of(expansions);
    }

    public List<Expansion> getExpansions() {
        return expansions;
    }
}
