// Stand-in for the Atlassian web resources: the tags that load a web-resource module's files into a page.
package com.atlassian.plugin.webresource;

public interface WebResourceManager {
    /** The script and link tags of the web-resource module with the complete key given; "" for none. */
    String getResourceTags(String moduleCompleteKey, UrlMode urlMode);
}
