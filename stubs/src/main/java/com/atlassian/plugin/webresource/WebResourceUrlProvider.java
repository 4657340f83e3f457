// Stand-in for the Atlassian web resources: the addresses of a plugin's resources.
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
    String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
