// Stand-in for Confluence: stores uploaded files as attachments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;

public interface FileUploadManager {
    void storeResource(AttachmentResource resource, ContentEntityObject content);
}
