/*
 * Joins SQL clauses into one statement string in the order the methods are called. Each clause
 * method passes its text to append, which puts a single space before every clause but the first,
 * and build returns the text so far.
 */
package com.norvonex.confluence.quiz.utils;

/**
 * Builds an SQL statement clause by clause, in the order the calls are made.
 */
public class SqlStringBuilder {
    private final StringBuilder sql = new StringBuilder();

    public static SqlStringBuilder sqlBuilder() {
        return new SqlStringBuilder();
    }

    public SqlStringBuilder select(String columns) {
        return append("SELECT " + columns);
    }

    public SqlStringBuilder from(String table) {
        return append("FROM " + table);
    }

    public SqlStringBuilder join(String table, String on) {
        return append("JOIN " + table + " ON " + on);
    }

    public SqlStringBuilder leftJoin(String table, String on) {
        return append("LEFT JOIN " + table + " ON " + on);
    }

    public SqlStringBuilder where(String condition) {
        return append("WHERE " + condition);
    }

    public SqlStringBuilder and(String condition) {
        return append("AND " + condition);
    }

    /**
     * Only the brackets are added, so the tested column must end the clause before, e.g.
     * where("id") then in("SELECT x") gives "WHERE id IN (SELECT x)".
     */
    public SqlStringBuilder in(String subquery) {
        return append("IN (" + subquery + ")");
    }

    public SqlStringBuilder groupBy(String columns) {
        return append("GROUP BY " + columns);
    }

    public String build() {
        return sql.toString();
    }

    /**
     * With no space before the first clause, select("id") then from("t") gives "SELECT id FROM t".
     */
    private SqlStringBuilder append(String clause) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(clause);
        return this;
    }
}
