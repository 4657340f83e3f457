/*
 * Adds status values to the search index for pages and comments so the status CQL field can find
 * them. For each such content it renders the body's macro definitions and emits one indexed,
 * unstored status field per status macro found. Two macro kinds are read: the plugin's own
 * status-handy macro, whose status name is looked up through the status macro and status services,
 * and the built-in status macro, whose title or colour is taken from its parameters. Any exception
 * during the scan is logged and whatever fields were gathered before it are still returned.
 */
package com.norvonex.confluence.handy.macros.macro.status.extractor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class StatusSearchIndexExtractor implements Extractor2 {

    /**
     * Must match the field name queried by the CQL handler for the same index field.
     */
    public static final String STATUS_FIELD = "status";
    private final XhtmlContent xhtmlContent;
    private final StatusesService statusesService;
    private final StatusMacroService statusMacroService;

    public StatusSearchIndexExtractor(XhtmlContent xhtmlContent,
                                      StatusesService statusesService,
                                      StatusMacroService statusMacroService) {
        this.xhtmlContent = xhtmlContent;
        this.statusesService = statusesService;
        this.statusMacroService = statusMacroService;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        List<FieldDescriptor> fieldDescriptors = new ArrayList<>();
        if (searchable instanceof AbstractPage || searchable instanceof Comment) {
            ContentEntityObject ceo = (ContentEntityObject) searchable;
            String pageBody = ceo.getBodyAsString();
            PageContext pageContext = ceo.toPageContext();
            // The conversion context is built from the content's own page context so macro
            // definitions are resolved against that page or comment.
            ConversionContext conversionContext = new DefaultConversionContext(pageContext);
            try {
                xhtmlContent.handleMacroDefinitions(pageBody, conversionContext, macroDefinition -> {
                    if ("status-handy".equals(macroDefinition.getName())) {
                        // A missing or non-numeric id parameter throws here, which ends the scan
                        // and reaches the catch below.
                        int statusMacroId = Integer.parseInt(macroDefinition.getParameters().get("id"));
                        // The content id goes into the lookup alongside the macro id; if the macro
                        // or its status is not found, no field is added for this macro.
                        statusMacroService.getCachedStatusMacroOrFindWithMapping(statusMacroId, ceo.getId())
                                .map(statusMacro -> Math.toIntExact(statusMacro.getStatusId()))
                                .flatMap(statusesService::getStatusFromCacheOrDB)
                                .ifPresent(status -> fieldDescriptors.add(
                                        new FieldDescriptor(STATUS_FIELD, status.getName(), FieldDescriptor.Store.NO, FieldDescriptor.Index.ANALYZED)));
                    } else if ("status".equals(macroDefinition.getName())) {
                        // The built-in macro's title is preferred; without it the colour parameter
                        // is used, and with neither the value is grey.
                        String status = macroDefinition.getParameter("title");
                        if (status == null) {
                            status = StringUtils.defaultString(macroDefinition.getParameter("colour"), "grey");
                        }
                        // Store.NO with Index.ANALYZED means the value is searchable by its
                        // analysed terms but cannot be read back from the index.
                        fieldDescriptors.add(new FieldDescriptor(STATUS_FIELD, status, FieldDescriptor.Store.NO, FieldDescriptor.Index.ANALYZED));
                    }
                });
            } catch (Exception e) {
                // Catching here keeps one bad macro from failing indexing of the whole content;
                // fields added before the failure are kept.
                log.error("Failed to index Handy Statuses, content id is: " + ((ContentEntityObject) searchable).getIdAsString(), e);
            }
        }
        return fieldDescriptors;
    }

    @Override
    public StringBuilder extractText(Object searchable) {
        // No free text is contributed; status values reach the index only through the fields
        // above.
        return new StringBuilder(0);
    }
}
