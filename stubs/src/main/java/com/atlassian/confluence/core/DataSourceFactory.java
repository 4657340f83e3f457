// Stand-in for Confluence: the parts of a mail (avatars, images) as data sources.
package com.atlassian.confluence.core;

import com.atlassian.user.User;

import java.util.Optional;

import javax.activation.DataSource;

public interface DataSourceFactory {
    DataSource getAvatar(User user);

    DataSource getServletContainerResource(String path, String name);

    /** The resources of a plugin, when it is installed. */
    Optional<PluginDataSourceFactory> createForPlugin(String pluginKey);
}
