// Stand-in for the app cloud migration API: the data an app's migration reaches.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_UGC,
    APP_DATA_OTHER,
    PRODUCT_DATA_UGC,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
