// Stand-in for Confluence: the files attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.persistence.dao.AttachmentDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface AttachmentManager {
    Attachment getAttachment(long id);

    Attachment getAttachment(ContentEntityObject content, String fileName);

    InputStream getAttachmentData(Attachment attachment);

    /** The attachment a download path (/download/attachments/{content id}/{file name}) points at. */
    Optional<Attachment> getAttachmentForDownloadPath(String downloadPath);

    /** Saves a new attachment, already added to its container, with its file; or a new version of one when the previous version is given. */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentWithoutNotifications(Attachment attachment);

    AttachmentDao getAttachmentDao();
}
