// Stand-in for Confluence: the web resources of pages (no JavaScript or CSS is served here).
package com.atlassian.confluence.plugin.webresource;

public interface ConfluenceWebResourceManager {
}
