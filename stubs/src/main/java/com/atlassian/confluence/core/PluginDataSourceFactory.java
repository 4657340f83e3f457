// Stand-in for Confluence: a plugin's resources as data sources.
package com.atlassian.confluence.core;

import java.util.Optional;

import javax.activation.DataSource;

public interface PluginDataSourceFactory {
    /** The resource of that name of the plugin's module (a web resource or resource module). */
    Optional<DataSource> getResourceFromModuleByName(String moduleKey, String resourceName);
}
