/*
 * Renders the pivot-table macro. It creates MacroParams for "pivot-table" and lets the inherited
 * setupContext prepare it or supply a finished response. Otherwise it copies the macro parameters
 * into the Velocity context with defaults and renders pivot.vm. Any exception renders
 * filter-fail.vm with the body and the exception message.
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

/**
 * Shares construction and context setup with the other table macros through AbstractMacro; only
 * the parameter mapping and the template differ.
 */
public class PivotTableMacro extends AbstractMacro {

    /**
     * All collaborators are passed unchanged to the superclass.
     */
    public PivotTableMacro(
            LicenseManager licenseManager,
            FormatConverter converter,
            I18nResolver i18n,
            ExportCache cache,
            MacroManager macroManager,
            PermissionHelper permissionHelper,
            SoyTemplateRenderer soyTemplateRenderer,
            TFACExportService exportService,
            BootstrapManager bootstrapManager) {
        super(
                licenseManager,
                converter,
                i18n,
                cache,
                macroManager,
                permissionHelper,
                soyTemplateRenderer,
                exportService,
                bootstrapManager);
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        final MacroParams macroParams = new MacroParams("pivot-table", body);
        final Map<String, Object> velocityContext = macroParams.getVelocityContext();

        try {
            // setupContext may store a response in macroParams; when it does, that response is
            // returned as is and the pivot template is never rendered.
            setupContext(params, conversionContext, macroParams);

            if (macroParams.hasResponse())
                return macroParams.getResponse();

            velocityContext.put("body", macroParams.getBody());
            // Optional strings default to empty so the template never receives null; the
            // Boolean.valueOf flags are true only for "true", ignoring case, and false when
            // missing.
            velocityContext.put("column", StringUtils.defaultString(params.get("column")));
            velocityContext.put("row", StringUtils.defaultString(params.get("row")));
            velocityContext.put("aggregation", StringUtils.defaultString(params.get("aggregation")));
            // The aggregation type defaults to "Count" when the parameter is absent.
            velocityContext.put("type", StringUtils.defaultString(params.get("type"), "Count"));
            velocityContext.put("decimals", StringUtils.defaultString(params.get("decimals")));
            // Display labels are normalised to characters, so "Comma (,)" becomes ",", and a
            // missing decimal separator becomes ".".
            velocityContext.put("decimalSeparator", StringUtils.defaultString(params.get("decimalseparator"), ".").replace("Point (.)", ".").replace("Comma (,)", ","));
            // This separator also maps "Space ( )" to a space, but it defaults to an empty string,
            // unlike the decimal separator.
            velocityContext.put("separator", StringUtils.defaultString(params.get("separator")).replace("Space ( )", " ").replace("Point (.)", ".").replace("Comma (,)", ","));
            velocityContext.put("showrawdata", Boolean.valueOf(params.get("showrawdata")));
            velocityContext.put("hidePane", Boolean.valueOf(params.get("hidePane")));
            velocityContext.put("macroId", macroParams.getMacroId());
            velocityContext.put("sort", StringUtils.defaultString(params.get("sort")));
            velocityContext.put("version", StringUtils.defaultString(params.get("version")));
            velocityContext.put("ddSeparator", StringUtils.defaultString(params.get("ddSeparator")));
            // Parameter names are lowercase while context keys are camelCase, so vvpattern feeds
            // vvPattern and datepattern feeds dateFormat.
            velocityContext.put("vvPattern", StringUtils.defaultString(params.get("vvpattern")));
            velocityContext.put("dateFormat", StringUtils.defaultString(params.get("datepattern")));
            // Date accuracy defaults to "Day".
            velocityContext.put("dateAccuracy", StringUtils.defaultString(params.get("dateaccuracy"), "Day"));
            velocityContext.put("worklog", StringUtils.defaultString(params.get("worklog")));
            velocityContext.put("hideTotal", Boolean.valueOf(params.get("hideTotal")));
            velocityContext.put("tabs", Boolean.valueOf(params.get("tabs")));
            velocityContext.put("numberAccuracy", StringUtils.defaultString(params.get("numberaccuracy")));
            velocityContext.put("literalSeparator", StringUtils.defaultString(params.get("literalseparator")));

            return VelocityUtils.getRenderedTemplate("/vm/pivot.vm", velocityContext);
        } catch (Exception e) {
            // The body is put again here because the failure may occur before it was set above.
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("failureCause", e.getMessage());

            return VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", velocityContext);
        }
    }
}
