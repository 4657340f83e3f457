// Stand-in for Confluence: whether a user may use the site.
package com.atlassian.confluence.security.access;

public interface AccessStatus {
    boolean canUseConfluence();
}
