// Stand-in for Confluence: the store of attachment records and files.
package com.atlassian.confluence.pages.persistence.dao;

import com.atlassian.confluence.pages.Attachment;

import java.io.InputStream;

public interface AttachmentDao {
    void replaceAttachmentData(Attachment attachment, InputStream data);

    void updateAttachment(Attachment attachment);
}
