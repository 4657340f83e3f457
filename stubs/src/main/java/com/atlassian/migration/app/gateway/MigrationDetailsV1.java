// Stand-in for the app cloud migration API: the details of one migration.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
}
