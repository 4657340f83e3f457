/*
 * Renders a named table excerpt through the shared table-excerpt template, showing its body or, in
 * static views, a cached or hidden version. When the body is not yet a rendered preview, the first
 * excerpt body seen in a conversion context is stored under TableExcerptIncludeMacro.EXCERPT_BODY,
 * where the include macro uses it to decide whether to copy, and the body is converted from
 * storage into view format. Non-static views get the page id passed to the template instead.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TableExcerptMacro extends AbstractMacro {
    public TableExcerptMacro(
            LicenseManager licenseManager,
            FormatConverter converter,
            I18nResolver i18n,
            ExportCache cache,
            MacroManager macroManager,
            PermissionHelper permissionHelper,
            SoyTemplateRenderer soyTemplateRenderer,
            TFACExportService exportService,
            BootstrapManager bootstrapManager) {
        super(licenseManager, converter, i18n, cache, macroManager, permissionHelper, soyTemplateRenderer, exportService, bootstrapManager);
    }

    @Override
    public String execute(final Map<String, String> params, final String body, final ConversionContext ctx) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        String name = params.get("name");
        // A missing or non-"true" hide parameter parses as false.
        boolean hide = Boolean.valueOf(params.get("hide"));

        // The raw body is the default, kept when the context is null or conversion fails.
        velocityContext.put("body", body);

        if (ctx != null) {
            ContentEntityObject ceo = ctx.getEntity();

            if (isNotRenderedPreview(ctx, body)) {
                // Only the first excerpt in a render is recorded; later ones leave the stored body
                // unchanged.
                if (!ctx.hasProperty(TableExcerptIncludeMacro.EXCERPT_BODY)) {
                    ctx.setProperty(TableExcerptIncludeMacro.EXCERPT_BODY, body);
                }
                try {
                    // Converting to storage format and then to view format renders the body markup
                    // for display.
                    velocityContext.put("body", converter.convertToViewFormat(converter.convertToStorageFormat(body, ctx.getPageContext()), ctx.getPageContext()));
                } catch (XhtmlException ignore) {
                    // keep the unconverted body
                }
            }
            // In static views the cache is only consulted when the context has an entity.
            if (isStaticView(ctx, velocityContext)) {
                // A hidden excerpt outputs an empty body in static views.
                if (hide) {
                    velocityContext.put("body", "");
                } else {
                    final String cachedBody = ceo != null ? cache.getHtml(AuthenticatedUserThreadLocal.getUsername(), name, ceo.getId()) : null;
                    // A null or empty cache entry falls back to the raw macro body, not the
                    // converted one.
                    velocityContext.put("body", StringUtils.defaultString(cachedBody).isEmpty() ? body : cachedBody);
                }
            } else {
                // Outside static views the template gets the entity id, or an empty string when
                // there is no entity.
                velocityContext.put("pageId", ceo != null ? ceo.getId() : "");
            }
        }

        velocityContext.put("name", name);
        velocityContext.put("hide", hide);
        return VelocityUtils.getRenderedTemplate("/vm/table-excerpt.vm", velocityContext);
    }
}
