// Stand-in for the ActiveObjects plugin SPI: tells plugins which database the host runs on.
package com.atlassian.activeobjects.spi;

public interface DataSourceProvider {
    DatabaseType getDatabaseType();
}
