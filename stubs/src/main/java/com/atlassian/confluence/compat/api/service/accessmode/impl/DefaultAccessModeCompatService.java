// Stand-in for Confluence's compatibility library: the stand-in site is never read-only.
package com.atlassian.confluence.compat.api.service.accessmode.impl;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;

public class DefaultAccessModeCompatService implements AccessModeCompatService {
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
