// Stand-in for Confluence: the server id of the site.
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;

public interface ConfluenceSidManager {
    String getSid() throws ConfigurationException;
}
