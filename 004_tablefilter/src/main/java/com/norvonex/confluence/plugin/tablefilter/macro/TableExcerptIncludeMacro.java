/*
 * Renders an include macro that pulls the body of a named table excerpt from one or more pages and
 * wraps it in a Velocity template. execute hands off to getExcerptBody, which first asks
 * isCopyTable whether content should be copied at all; if not, only the excerpt name goes through
 * the include template. Otherwise it collects pages by type (the current page, a label search, or
 * a linked page with optional children or descendants), fetches each page's named excerpt through
 * MacroManager and concatenates the results. Each page is read under a fresh context marked with
 * MACRO_KEY, which isCopyTable checks, as it does the body TableExcerptMacro stores under
 * EXCERPT_BODY.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PagesSearcher;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TableExcerptIncludeMacro extends AbstractMacro {
    /**
     * Context property key under which TableExcerptMacro stores the first excerpt body it sees in
     * a render; isCopyTable reads it back.
     */
    public static final String EXCERPT_BODY = "table-excerpt-include-body";
    public static final String EXCERPT_BODY_NAME = "table-excerpt-name";
    /**
     * Context property set to true on each per-page context built by getConversionContext, so
     * renders of fetched excerpts can be told apart from top-level ones.
     */
    private static final String MACRO_KEY = "table-excerpt-include-page";
    private PagesSearcher pagesSearcher;

    public TableExcerptIncludeMacro(
            LicenseManager licenseManager,
            FormatConverter converter,
            I18nResolver i18n,
            ExportCache cache,
            MacroManager macroManager,
            PermissionHelper permissionHelper,
            SoyTemplateRenderer soyTemplateRenderer,
            TFACExportService exportService,
            BootstrapManager bootstrapManager,
            PagesSearcher pagesSearcher) {
        super(licenseManager, converter, i18n, cache, macroManager, permissionHelper, soyTemplateRenderer, exportService, bootstrapManager);
        this.pagesSearcher = pagesSearcher;
    }

    @Override
    public String execute(final Map<String, String> params, final String body, final ConversionContext context) throws MacroExecutionException {
        try {
            return getExcerptBody(context, params);
        } catch (InvalidSearchException e) {
            return "";
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Decides whether to copy excerpt content or only render a reference by name. Types other than
     * "this" always copy. For "this" in a marked context or a preview: copy when no excerpt body
     * is stored, skip when the stored excerpt name equals the requested one, and copy when the
     * stored body has no excerpt of that name. Every other path falls to the copytable parameter,
     * where a missing value parses as false.
     */
    private boolean isCopyTable(String type, ConversionContext context, Map<String, String> params) {
        if ("this".equals(type)) {
            if (context != null && (context.hasProperty(MACRO_KEY) || "preview".equals(context.getOutputType()))) {
                if (!context.hasProperty(EXCERPT_BODY)) {
                    return true;
                }
                String name = StringUtils.defaultString((String) context.getProperty(EXCERPT_BODY_NAME));
                if (params.get("name").equals(name)) {
                    return false;
                } else {
                    String body = (String) context.getProperty(EXCERPT_BODY);
                    if (macroManager.getExcerptMacroBodyStorage(body, params.get("name"), context) == null) {
                        return true;
                    }
                }
            }
            return (Boolean.valueOf(params.get("copytable")));
        }
        return true;
    }

    private String getExcerptBody(ConversionContext context, Map<String, String> params) throws InvalidSearchException {
        ContentEntityObject ceo = context != null ? context.getEntity() : null;
        String name = params.get("name");
        // A missing type defaults to "this", the current page.
        String type = StringUtils.defaultString(params.get("type"), "this");
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("name", name);

        if (!isCopyTable(type, context, params)) {
            return VelocityUtils.getRenderedTemplate("/vm/table-excerpt-include.vm", velocityContext);
        }

        // Only the current-page branches fill this set; the search branches replace it with the
        // set the searcher returns.
        Set<ContentEntityObject> pages = new LinkedHashSet<>();
        if ("this".equals(type)) {
            if (ceo != null) {
                pages.add(ceo);
            }
        } else if ("labels".equals(type)) {
            String spaceKey = StringUtils.defaultString(params.get("space"));
            // Labels arrive as one comma-separated string, so "a,b" gives two labels; an absent
            // value gives a single empty label.
            String[] labels = StringUtils.defaultString(params.get("labels")).split(",");
            String labelsOperator = StringUtils.defaultString(params.get("labels-operator"), "OR");

            pages = pagesSearcher.getPages(spaceKey, labels, labelsOperator);
        } else {
            String pageWikiLink = StringUtils.defaultString(params.get("page"));

            // Type "page" with no link falls back to the current page; every other type, including
            // unknown ones, goes to the page search with the link, which may be empty.
            if (pageWikiLink.isEmpty() && "page".equals(type)) {
                if (ceo != null) {
                    pages.add(ceo);
                }
            } else {
                // Only "page-children" and "page-descendants" set these flags; for "page" and
                // unknown types both stay false.
                boolean includeChildPages = "page-children".equals(type);
                boolean includeDescendantPages = "page-descendants".equals(type);

                pages = pagesSearcher.getPages(pageWikiLink, ceo, context, includeChildPages, includeDescendantPages);
            }
        }

        StringBuilder excerptBody = new StringBuilder();
        for (ContentEntityObject page : pages) {
            String body = macroManager.getExcerptMacroBody(page, name, getConversionContext(page, context));
            // Pages without an excerpt of this name return null and are skipped, so the result can
            // be an empty body.
            if (body != null) {
                excerptBody.append(body);
            }
        }
        velocityContext.put("body", excerptBody.toString());
        return VelocityUtils.getRenderedTemplate("/vm/table-excerpt.vm", velocityContext);
    }

    /**
     * Builds a context for reading another page from that page's own render context, carrying over
     * the caller's output type and device type when a caller context exists.
     */
    private ConversionContext getConversionContext(ContentEntityObject page, ConversionContext context) {
        ConversionContext ctx;
        if (context != null) {
            final RenderContext renderContext = page.toPageContext();
            renderContext.setOutputType(context.getOutputType());
            ctx = new DefaultConversionContext(renderContext, context.getOutputDeviceType());
        } else {
            ctx = new DefaultConversionContext(page.toPageContext());
        }

        // This marker makes isCopyTable treat include macros met inside the fetched excerpt as
        // nested.
        ctx.setProperty(MACRO_KEY, true);
        return ctx;
    }
}
