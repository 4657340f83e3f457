/*
 * Renders the table joiner macro by copying its parameters into the Velocity context from
 * MacroParams and rendering /vm/table-joiner.vm. If setupContext leaves a response, that response
 * is returned instead. On any exception the body and the error message are rendered through the
 * same /vm/filter-fail.vm template used by the filter macro.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TableJoinerMacro extends AbstractMacro {

    public TableJoinerMacro(LicenseManager licenseManager,
                            FormatConverter converter, I18nResolver i18n, ExportCache cache,
                            MacroManager macroManager, PermissionHelper permissionHelper, SoyTemplateRenderer soyTemplateRenderer,
                            TFACExportService exportService, BootstrapManager bootstrapManager) {
        super(licenseManager, converter, i18n, cache, macroManager, permissionHelper, soyTemplateRenderer, exportService, bootstrapManager);
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext ctx) throws MacroExecutionException {
        MacroParams macroParams = new MacroParams("table-joiner", body);
        Map<String, Object> velocityContext = macroParams.getVelocityContext();
        try {
            setupContext(params, ctx, macroParams);
            if (macroParams.hasResponse()) return macroParams.getResponse();
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("macroId", macroParams.getMacroId());
            // Newlines in the sql parameter become spaces, so the template gets it as a single
            // line. A missing parameter gives an empty string.
            velocityContext.put("sql", StringUtils.defaultString(params.get("sql")).replaceAll("\n", " "));
            // Uses hyphenated parameter keys such as thousand-separator, unlike the filter macro's
            // thousandSeparator. The decimal separator defaults to "." and is passed through
            // without mapping option texts.
            velocityContext.put("separator", StringUtils.defaultString(params.get("separator"), "."));
            velocityContext.put("thousandSeparator", StringUtils.defaultString(params.get("thousand-separator"), ""));
            velocityContext.put("decimals", StringUtils.defaultString(params.get("decimals")));
            velocityContext.put("worklog", StringUtils.defaultString(params.get("worklog")));
            velocityContext.put("dateFormat", StringUtils.defaultString(params.get("dateFormat")));
            // Boolean.valueOf gives false for a missing or non-"true" value, so each toggle is off
            // unless set to "true".
            velocityContext.put("transpose", Boolean.valueOf(params.get("transpose")));
            velocityContext.put("showSource", Boolean.valueOf(params.get("show-source")));
            velocityContext.put("exportCSV", Boolean.valueOf(params.get("export-csv")));
            velocityContext.put("exportPDF", Boolean.valueOf(params.get("export-pdf")));
            velocityContext.put("exportWord", Boolean.valueOf(params.get("export-word")));
            return VelocityUtils.getRenderedTemplate("/vm/table-joiner.vm", velocityContext);
        } catch (Exception e) {
            // Body is re-added because the failure may happen before it was put in the context.
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("failureCause", e.getMessage());
            return VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", velocityContext);
        }
    }
}
