// Stand-in for Confluence: the files attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.InputStream;
import java.util.Optional;

public interface AttachmentManager {
    Attachment getAttachment(long id);

    Attachment getAttachment(ContentEntityObject content, String fileName);

    InputStream getAttachmentData(Attachment attachment);

    /** The attachment a download path (/download/attachments/{content id}/{file name}) points at. */
    Optional<Attachment> getAttachmentForDownloadPath(String downloadPath);
}
