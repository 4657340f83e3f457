/*
 * Content type for the add-on's custom content, kept out of the search index. Its permission
 * delegate grants no user any right to view, edit, set permissions, remove, export, administer or
 * create it. The one exception is creating attachments inside it, so attachments can be stored
 * under it. Its UI support is the generic unknown-content look built from the web resource URL
 * provider.
 */
package com.norvonex.confluence.plugin.tablefilter.content;

import com.atlassian.confluence.content.ContentEntityAdapter;
import com.atlassian.confluence.content.ContentEntityAdapterParent;
import com.atlassian.confluence.content.ContentType;
import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.content.ui.SimpleUiSupport;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionDelegate;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.user.User;

public class ExportContentType implements ContentType {


    private WebResourceUrlProvider webResourceUrlProvider;

    public ExportContentType(WebResourceUrlProvider webResourceUrlProvider) {
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    public ContentEntityAdapter getContentAdapter() {
        return new ContentEntityAdapterParent() {

            @Override
            public boolean isIndexable(CustomContentEntityObject pluginContentEntityObject, boolean currentIndexable) {
                // The current indexable flag is ignored, so entities of this type are never
                // indexed.
                return false;
            }
        };
    }

    @Override
    public PermissionDelegate getPermissionDelegate() {
        // Every check below returns a constant and ignores the user and entity passed in.
        return new PermissionDelegate() {

            @Override
            public boolean canView(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canView(User remoteUser) {
                return false;
            }

            @Override
            public boolean canEdit(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canSetPermissions(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canRemove(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canExport(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canAdminister(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canCreate(User remoteUser, Object entity) {
                return false;
            }

            @Override
            public boolean canCreateInTarget(User remoteUser, Class clazz) {
                // True for Attachment and any subclass, so attachments can be created under this
                // content while every other child type is refused.
                return Attachment.class.isAssignableFrom(clazz);
            }
        };
    }

    @Override
    public ContentUiSupport getContentUiSupport() {
        return SimpleUiSupport.getUnknown(webResourceUrlProvider);
    }
}
