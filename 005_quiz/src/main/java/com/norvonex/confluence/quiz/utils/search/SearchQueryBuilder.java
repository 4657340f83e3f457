/*
 * Builds a Lucene-style search query string by appending field terms and boolean operators to one
 * StringBuilder, in the order the methods are called. Each method returns the builder, so calls
 * chain. Operators are never inserted between terms automatically, so callers place and(), or()
 * and not() themselves. Label, space and macro values are quoted, while titles are stripped of
 * query syntax characters and matched both exactly and as a prefix. build() returns the text
 * collected so far.
 */
package com.norvonex.confluence.quiz.utils.search;

import java.util.List;
import java.util.function.Consumer;

public class SearchQueryBuilder {

    private static final String TITLE = "title:";
    private static final String LABEL = "labelText:";
    private static final String MACRO = "macroName:";
    private static final String TYPE = "type:";
    private static final String SPACE = "space:";
    private static final String GROUP_START = "(";
    private static final String GROUP_END = ")";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    private static final String NOT = " NOT ";
    private static final String WILDCARD = "*";


    /**
     * Holds the query text. Every method appends to it and none removes text, so one builder
     * instance builds one query.
     */
    private final StringBuilder sb;

    public SearchQueryBuilder() {
        this.sb = new StringBuilder();
    }

    /**
     * Matches the cleaned title either exactly or as a prefix. For example, "Quiz-1: Intro"
     * becomes "(title:Quiz 1  Intro OR title:Quiz 1  Intro*)". The title is not quoted.
     */
    public SearchQueryBuilder setTitle(final String title) {
        final String escaped = escapeTitle(title);
        sb.append(GROUP_START)
                .append(TITLE).append(escaped).append(OR)
                .append(TITLE).append(escaped).append(WILDCARD)
                .append(GROUP_END);
        return this;
    }


    public SearchQueryBuilder setLabel(final String label) {
        appendParam(LABEL, label);
        return this;
    }

    public SearchQueryBuilder setSpace(final String key) {
        appendParam(SPACE, key);
        return this;
    }

    public SearchQueryBuilder setMacro(final String macro) {
        appendParam(MACRO, macro);
        return this;
    }

    /**
     * Adds the operator only when text already exists, so an empty query never starts with OR.
     */
    public SearchQueryBuilder or() {
        if (sb.length() > 0) {
            sb.append(OR);
        }
        return this;
    }

    /**
     * Like or(), this is skipped on an empty builder, so a leading and() leaves the query
     * unchanged.
     */
    public SearchQueryBuilder and() {
        if (sb.length() > 0) {
            sb.append(AND);
        }
        return this;
    }

    /**
     * Unlike and() and or(), this appends even when the builder is empty.
     */
    public SearchQueryBuilder not() {
        sb.append(NOT);
        return this;
    }

    public SearchQueryBuilder startGroup() {
        sb.append(GROUP_START);
        return this;
    }

    public SearchQueryBuilder endGroup() {
        sb.append(GROUP_END);
        return this;
    }

    /**
     * An empty list appends nothing. ["a","b"] appends (labelText:"a" OR labelText:"b"), and a
     * single label still gets its own parentheses.
     */
    public SearchQueryBuilder orLabelsGroup(final List<String> labels) {
        if (labels.size() > 0) {
            appendGroup(labels, LABEL, label -> {
                sb.append(OR);
                appendParam(LABEL, label);
            });
        }
        return this;
    }

    public SearchQueryBuilder orMacrosGroup(final List<String> macros) {
        if (macros.size() > 0) {
            appendGroup(macros, MACRO, macro -> {
                sb.append(OR);
                appendParam(MACRO, macro);
            });
        }
        return this;
    }

    public String build() {
        return sb.toString();
    }

    /**
     * Writes param followed by the value inside double quotes, for example labelText:"quiz". The
     * value itself is inserted unchanged.
     */
    private void appendParam(final String param, final String value) {
        sb.append(param).append("\"").append(value).append("\"");
    }

    /**
     * Replaces each query syntax character with a space and then trims the ends, so "(Intro)"
     * becomes "Intro". Inner runs of spaces are kept.
     */
    private String escapeTitle(final String title) {
        return title
                .replace("-", " ")
                .replace(":", " ")
                .replace("?", " ")
                .replace("~", " ")
                .replace("*", " ")
                .replace("=", " ")
                .replace("(", " ")
                .replace(")", " ")
                .trim();
    }

    /**
     * Writes the first entity with paramName. The consumer handles each remaining entity and is
     * responsible for its own OR separator. subList(1, size) is empty for a one-element list, so
     * only the first term is written.
     */
    private void appendGroup(final List<String> entities, final String paramName, final Consumer<String> consumer) {
        if (entities.isEmpty()) {
            return;
        }
        sb.append(GROUP_START);
        appendParam(paramName, entities.get(0));
        final List<String> other = entities.subList(1, entities.size());
        other.forEach(consumer);
        sb.append(GROUP_END);
    }
}
