// Stand-in for Confluence: whether the site is in read-only mode.
package com.atlassian.confluence.compat.api.service.accessmode;

public interface AccessModeCompatService {
    boolean isReadOnlyAccessModeEnabled();
}
