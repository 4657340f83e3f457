/*
 * Stores UTF-8 text as Confluence attachments through AttachmentManager and reads it back. create
 * attaches a new file to a container object and saves its bytes. update overwrites the data of an
 * existing attachment through the attachment DAO, and getContent reads it back as a String. delete
 * removes an attachment from storage and from its container's attachment list. create and update
 * log storage failures instead of throwing, so the caller sees no exception when a write fails.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.persistence.dao.AttachmentDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentHelper {

    private static final Logger log = LoggerFactory.getLogger(AttachmentHelper.class);

    private AttachmentManager attachmentManager;

    public AttachmentHelper(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public Attachment create(String content, ContentEntityObject ceo, String name, String type,
                             final boolean hideAttachment) {
        // The UTF-8 byte count becomes the file size, not the String length; for example "é" is 1
        // char but 2 bytes.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Attachment attachment = new Attachment();
        if (hideAttachment) {
            // setHidden is called only when Attachment declares it as a public method; otherwise
            // hideAttachment has no effect.
            for (Method method : Attachment.class.getDeclaredMethods()) {
                if ("setHidden".equals(method.getName())) {
                    int modifiers = method.getModifiers();
                    if (Modifier.isPublic(modifiers)) {
                        attachment.setHidden(true);
                    }
                }
            }
        }
        attachment.setMinorEdit(true);
        attachment.setContentType(type);
        attachment.setFileName(name);
        attachment.setFileSize(bytes.length);
        attachment.setContainer(ceo);
        // The attachment is linked to its container in both directions before it is saved.
        ceo.addAttachment(attachment);
        InputStream is = new ByteArrayInputStream(bytes);
        try {
            // A null previous version makes this a new attachment; if saving fails, the error is
            // logged and the unsaved attachment object is still returned.
            attachmentManager.saveAttachment(attachment, null, is);
        } catch (Exception e) {
            log.error("Failed to store attachment", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return attachment;
    }

    public boolean update(String content, Long id) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Attachment attachment = attachmentManager.getAttachment(id);
        // Returns false only when no attachment has this id; a failed write below is logged and
        // still reports true.
        if (attachment == null) {
            return false;
        }
        // The new length is set before updateAttachment persists it, and getContent later sizes
        // its read buffer from it.
        attachment.setFileSize(bytes.length);
        InputStream is = new ByteArrayInputStream(bytes);
        try {
            AttachmentDao dao = attachmentManager.getAttachmentDao();
            dao.replaceAttachmentData(attachment, is);
            dao.updateAttachment(attachment);
        } catch (Exception e) {
            log.error("Failed to update attachment", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return true;
    }

    public String getContent(Long id) {
        return getContent(attachmentManager.getAttachment(id));
    }

    public String getContent(Attachment attachment) {
        if (attachment != null) {
            InputStream inputStream = getStreamContent(attachment);
            // The buffer is sized from the stored file size, so a size that disagrees with the
            // data cuts off extra bytes or leaves trailing zero bytes in the result.
            byte[] data = new byte[(int) attachment.getFileSize()];
            try {
                int offset = 0;
                int count;
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // buffer is full or the stream ends.
                while (offset < data.length
                        && (count = inputStream.read(data, offset, data.length - offset)) != -1) {
                    offset += count;
                }
                inputStream.close();
            } catch (IOException e) {
                log.error("Failed to read attachment data", e);
                IOUtils.closeQuietly(inputStream);
            }
            return new String(data, StandardCharsets.UTF_8);
        } else {
            // A null attachment yields an empty string, and so does an unknown id passed to
            // getContent(Long).
            return "";
        }
    }

    public InputStream getStreamContent(Attachment attachment) {
        if (attachment != null) {
            return attachmentManager.getAttachmentData(attachment);
        } else {
            return null;
        }
    }

    public void delete(long id, ContentEntityObject ceo) {
        Attachment attachment = attachmentManager.getAttachment(id);
        if (attachment != null) {
            delete(attachment, ceo);
        }
    }

    public void delete(Attachment attachment, ContentEntityObject ceo) {
        // The stored attachment is removed without notifications, then dropped from the
        // container's list so the in-memory object matches.
        attachmentManager.removeAttachmentWithoutNotifications(attachment);
        ceo.removeAttachment(attachment);
    }

}
