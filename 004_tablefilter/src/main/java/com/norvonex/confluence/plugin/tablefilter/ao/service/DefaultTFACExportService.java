/*
 * Keeps one export snapshot per page id and macro id. The TFACExport row holds an attachment id
 * and a hash, while the HTML itself lives in an attachment written through the export attachment
 * manager onto the content object from the CCEO manager. set creates the row on first use and
 * rewrites the attachment, making a new one when the update reports failure. getHTML and getHash
 * read back through the same private find. deleteUnused walks every row and drops those whose
 * macro id the macro manager does not list for their page, removing the attachment before the row.
 */
package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.TFACExport;
import com.norvonex.confluence.plugin.tablefilter.manager.CCEOManager;
import com.norvonex.confluence.plugin.tablefilter.manager.ExportAttachmentManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Keeps each snapshot's HTML in a hidden attachment of the plugin's custom content object, and the
 * attachment id in a TFACExport row.
 */
public class DefaultTFACExportService implements TFACExportService {

    private ActiveObjects ao;
    private ExportAttachmentManager exportAttachmentManager;
    private CCEOManager cceoManager;
    private MacroManager macroManager;

    public DefaultTFACExportService(ActiveObjects ao, ExportAttachmentManager exportAttachmentManager,
                                    CCEOManager cceoManager, MacroManager macroManager) {
        this.ao = ao;
        this.exportAttachmentManager = exportAttachmentManager;
        this.cceoManager = cceoManager;
        this.macroManager = macroManager;
    }

    @Override
    public String getHTML(ContentEntityObject ceo, String macroId) {
        TFACExport export = find(ceo.getId(), macroId);
        // A missing row, or a row with no attachment id, yields "" rather than null.
        return export == null || export.getAttachmentId() == null ? "" : exportAttachmentManager.getContent(export.getAttachmentId());
    }

    @Override
    public Integer getHash(long pageId, String macroId) {
        TFACExport export = find(pageId, macroId);
        // null, not zero, means no snapshot is stored, so callers can tell "never stored" from a
        // stored hash.
        return export == null ? null : export.getHash();
    }

    /**
     * Rewrites the attachment of a stored snapshot; a snapshot without one, or whose attachment is
     * gone, gets a new attachment.
     */
    @Override
    public void set(Long pageId, String macroId, String html, Integer hash) {
        TFACExport export = find(pageId, macroId);
        if (export == null) {
            // PAGE_ID and MACRO_ID are set only here, at creation; they are the pair find looks
            // rows up by.
            export = ao.create(TFACExport.class, new DBParam("PAGE_ID", pageId), new DBParam("MACRO_ID", macroId));
        }
        // The update is tried only when an id exists. A false result, as for an attachment that is
        // gone, falls through to creating a new attachment whose id replaces the old one.
        if (export.getAttachmentId() == null || !exportAttachmentManager.update(html, export.getAttachmentId())) {
            export.setAttachmentId(exportAttachmentManager.create(html, cceoManager.getCCEO(), pageId, macroId).getId());
        }
        // The hash is overwritten on every call, for new and existing rows alike.
        export.setHash(hash);
        export.save();
    }

    @Override
    public void delete(Long pageId, String macroId) {
        TFACExport export = find(pageId, macroId);
        if (export != null) {
            delete(export);
        }
    }

    @Override
    public void deleteUnused() {
        Map<Long, List<String>> macroIds = new HashMap<>();
        for (TFACExport export : ao.find(TFACExport.class)) {
            // computeIfAbsent asks the macro manager once per page id and reuses that list for the
            // page's other rows. A row is deleted when its page's list lacks its macro id.
            if (!macroIds.computeIfAbsent(export.getPageId(), macroManager::getMacroIds).contains(export.getMacroId())) {
                delete(export);
            }
        }
    }

    private void delete(TFACExport export) {
        // The attachment goes first, while the row that refers to it still exists, then the row.
        exportAttachmentManager.delete(export, cceoManager.getCCEO());
        ao.delete(export);
    }

    private TFACExport find(long pageId, String macroId) {
        TFACExport[] exports = ao.find(TFACExport.class, Query.select().where("PAGE_ID = ? AND MACRO_ID = ?", pageId, macroId));
        // When several rows share the pair, only the first one returned is used.
        return exports.length == 0 ? null : exports[0];
    }
}
