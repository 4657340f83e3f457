/*
 * Passes export data through to AttachmentHelper. Exports are stored as hidden application/xml
 * attachments named "<pageId>_<macroId>". Reads, updates and deletes go straight through by
 * attachment id.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.TFACExport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportAttachmentManager {

    private static final Logger log = LoggerFactory.getLogger(ExportAttachmentManager.class);

    private AttachmentHelper attachmentHelper;

    public ExportAttachmentManager(AttachmentHelper attachmentHelper) {
        this.attachmentHelper = attachmentHelper;
    }

    public Attachment create(String content, CustomContentEntityObject cceo, Long pageId, String macroId) {
        // For example, page 123 and macro id abc give the file name 123_abc, and a null pageId
        // gives null_abc.
        return attachmentHelper.create(content, cceo, pageId + "_" + macroId, "application/xml", true);
    }

    public boolean update(String content, Long id) {
        return attachmentHelper.update(content, id);
    }

    public String getContent(Long id) {
        return attachmentHelper.getContent(id);
    }

    public void delete(TFACExport export, ContentEntityObject ceo) {
        // Exports with no recorded attachment id are skipped; the helper also ignores a recorded
        // id that no longer exists.
        if (export.getAttachmentId() != null) {
            attachmentHelper.delete(export.getAttachmentId().longValue(), ceo);
        }
    }

    public void delete(Attachment attachment, ContentEntityObject ceo) {
        attachmentHelper.delete(attachment, ceo);
    }

}
