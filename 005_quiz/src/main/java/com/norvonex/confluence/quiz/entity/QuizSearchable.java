/*
 * Searchable that carries only an id. It reports itself as not indexable and returns null for its
 * dependants.
 */
package com.norvonex.confluence.quiz.entity;

import com.atlassian.bonnie.Searchable;

import java.util.Collection;

public class QuizSearchable implements Searchable {

    private long id;

    public QuizSearchable(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns null rather than an empty collection, so callers must check before iterating.
     */
    public Collection getSearchableDependants() {
        return null;
    }

    public boolean isIndexable() {
        return false;
    }
}
