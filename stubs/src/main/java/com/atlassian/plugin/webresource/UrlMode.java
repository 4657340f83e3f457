// Stand-in for the Atlassian web resources: how resource addresses are written.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
