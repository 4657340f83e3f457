// Stand-in for Confluence: the view and edit restrictions of content.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;

import java.util.List;
import java.util.Map;

public interface ContentPermissionManager {
    /** Replaces the restrictions of each type given (ContentPermission.VIEW_PERMISSION or EDIT_PERMISSION). */
    void setContentPermissions(Map<String, List<ContentPermission>> permissions, ContentEntityObject content);
}
