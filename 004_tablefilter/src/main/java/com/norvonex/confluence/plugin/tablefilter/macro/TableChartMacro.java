/*
 * Renders the table-chart macro in the same way as the pivot macro, but maps the parameters onto
 * chart.vm. It creates MacroParams for "table-chart", returns any response that setupContext
 * supplies, and otherwise fills the Velocity context with defaults. Chart-specific rules swap
 * column and aggregation for unversioned Line or Area charts, translate the legend and grid
 * settings, and resolve the version. Any exception renders filter-fail.vm with the body and the
 * exception message.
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

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Shares construction and context setup with the other table macros through AbstractMacro; only
 * the parameter mapping and the template differ.
 */
public class TableChartMacro extends AbstractMacro {

    /**
     * All collaborators are passed unchanged to the superclass.
     */
    public TableChartMacro(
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
        final MacroParams macroParams = new MacroParams("table-chart", body);
        final Map<String, Object> velocityContext = macroParams.getVelocityContext();

        try {
            // When setupContext stores a response, the chart template is skipped and that response
            // is returned.
            setupContext(params, conversionContext, macroParams);

            if (macroParams.hasResponse())
                return macroParams.getResponse();

            String column = StringUtils.defaultString(params.get("column"));
            String aggregation = StringUtils.defaultString(params.get("aggregation"));
            // The chart type defaults to "Pie", and the swap test below matches any type name that
            // contains Line or Area.
            String type = StringUtils.defaultString(params.get("type"), "Pie");
            // Line and area charts without a version swap column and aggregation
            boolean switchCA = params.get("version") == null && params.get("formatVersion") == null && (type.contains("Line") || type.contains("Area"));
            // A missing legend becomes "right", the exact value "false" becomes "none", and any
            // other value, such as "bottom", passes through unchanged.
            String legend = params.get("legend") == null ? "right" : (!params.get("legend").equals("false") ? params.get("legend") : "none");

            velocityContext.put("body", macroParams.getBody());
            // Swap example: with column "A", aggregation "B", type "Line" and neither version nor
            // formatVersion set, the template receives column "B" and aggregation "A".
            velocityContext.put("column", switchCA ? aggregation : column);
            velocityContext.put("aggregation", switchCA ? column : aggregation);
            velocityContext.put("type", type);
            velocityContext.put("dateFormat", StringUtils.defaultString(params.get("datepattern")));
            // This separator defaults to ".", unlike the pivot macro's separator, and the same
            // label mapping turns "Comma (,)" into ",".
            velocityContext.put("separator", StringUtils.defaultString(params.get("separator"), ".").replace("Point (.)", ".").replace("Comma (,)", ","));
            // Height and width come from the tfc-height and tfc-width parameters and are empty
            // when those are unset.
            velocityContext.put("height", StringUtils.defaultString(params.get("tfc-height")));
            velocityContext.put("width", StringUtils.defaultString(params.get("tfc-width")));
            velocityContext.put("xminvalue", StringUtils.defaultString(params.get("xminvalue")));
            velocityContext.put("xmaxvalue", StringUtils.defaultString(params.get("xmaxvalue")));
            velocityContext.put("minvalue", StringUtils.defaultString(params.get("minvalue")));
            velocityContext.put("maxvalue", StringUtils.defaultString(params.get("maxvalue")));
            velocityContext.put("scalestep", StringUtils.defaultString(params.get("scalestep")));
            velocityContext.put("xscalestep", StringUtils.defaultString(params.get("xscalestep")));
            velocityContext.put("legend", legend);
            // A missing grid becomes Boolean true, while a present grid is passed as its raw
            // string, so the template may see either a Boolean or text such as "false".
            velocityContext.put("grid", params.get("grid") == null ? Boolean.valueOf(true) : (Serializable) params.get("grid"));
            velocityContext.put("hide", Boolean.valueOf(params.get("hide")));
            velocityContext.put("hidecontrols", Boolean.valueOf(params.get("hidecontrols")));
            // Alignment defaults to "center", and data orientation defaults to "Vertical".
            velocityContext.put("align", StringUtils.defaultString(params.get("align"), "center"));
            velocityContext.put("dataorientation", StringUtils.defaultString(params.get("dataorientation"), "Vertical"));
            velocityContext.put("title", StringUtils.defaultString(params.get("title")));
            velocityContext.put("xtitle", StringUtils.defaultString(params.get("xtitle")));
            velocityContext.put("ytitle", StringUtils.defaultString(params.get("ytitle")));
            // The log and xlog parameters become the isLog and isXLog flags, and trendline becomes
            // showTrendLine.
            velocityContext.put("isLog", Boolean.valueOf(params.get("log")));
            velocityContext.put("isXLog", Boolean.valueOf(params.get("xlog")));
            velocityContext.put("macroId", macroParams.getMacroId());
            velocityContext.put("colors", StringUtils.defaultString(params.get("colors")));
            velocityContext.put("pieKeys", StringUtils.defaultString(params.get("pieKeys")));
            velocityContext.put("innerlabels", StringUtils.defaultString(params.get("innerlabels")));
            velocityContext.put("showTrendLine", Boolean.valueOf(params.get("trendline")));
            velocityContext.put("worklog", StringUtils.defaultString(params.get("worklog")));
            velocityContext.put("tabs", Boolean.valueOf(params.get("tabs")));
            velocityContext.put("is3d", Boolean.valueOf(params.get("is3d")));
            velocityContext.put("interpolation", StringUtils.defaultString(params.get("interpolation")));
            // Version falls back to formatVersion and then to "2", so the template always gets a
            // value, while the swap test above still checks the raw parameters.
            velocityContext.put("version", StringUtils.defaultString(params.get("version"), StringUtils.defaultString(params.get("formatVersion"), "2")));
            velocityContext.put("lineSettings", StringUtils.defaultString(params.get("line-settings")));
            velocityContext.put("barColoringType", StringUtils.defaultString(params.get("barColoringType")));
            velocityContext.put("outerLabels", StringUtils.defaultString(params.get("outerLabels")));


            return VelocityUtils.getRenderedTemplate("/vm/chart.vm", velocityContext);
        } catch (Exception e) {
            // The body is put again here because the failure may occur before it was set above.
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("failureCause", e.getMessage());

            return VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", velocityContext);
        }
    }
}
