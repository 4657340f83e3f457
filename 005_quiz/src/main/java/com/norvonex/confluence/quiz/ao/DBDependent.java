/*
 * Gives subclasses the quote character for SQL identifiers: a double quote on PostgreSQL and an
 * empty string on every other database, so identifiers there go unquoted.
 */
package com.norvonex.confluence.quiz.ao;

import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.activeobjects.spi.DatabaseType;

public class DBDependent {
    private final DataSourceProvider dataSourceProvider;

    public DBDependent(DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    public String getQuotes() {
        return dataSourceProvider.getDatabaseType() == DatabaseType.POSTGRESQL ? "\"" : "";
    }
}
