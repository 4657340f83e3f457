// Stand-in for the ActiveObjects plugin SPI: the kinds of database a host may run on.
package com.atlassian.activeobjects.spi;

public enum DatabaseType {
    HSQL, H2, MYSQL, ORACLE, POSTGRESQL, SQL_SERVER, UNKNOWN
}
