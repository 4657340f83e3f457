// Stand-in for the app cloud migration API: what an app's migration uploads to and asks the cloud.
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId, String label);

    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);
}
