// Stand-in for the Atlassian web resources: the resources the page being served needs.
package com.atlassian.webresource.api;

public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);
}
