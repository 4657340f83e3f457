/*
 * Renders the Talk report macro. execute normalises the macro parameters, passes them with the
 * conversion context to TalkMacroSearcher, and renders the returned report entities through the
 * report template. Any exception is logged and replaced by the shared error template with a
 * report-specific message key.
 */
package com.norvonex.confluence.talk.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.norvonex.confluence.talk.entity.ReportEntity;
import com.norvonex.confluence.talk.manager.TalkMacroSearcher;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkReportMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(TalkReportMacro.class);

    private TalkMacroSearcher macroSearcher;

    public TalkReportMacro(TalkMacroSearcher macroSearcher) {
        this.macroSearcher = macroSearcher;
    }

    public String execute(Map<String, String> params, String body, ConversionContext context) {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        try {
            // Missing type and resolution parameters become empty strings.
            String type = StringUtils.defaultString(params.get("type"));
            String resolution = StringUtils.defaultString(params.get("resolution"));

            // "Open" widens to "Opened,Archived" and "Any" becomes empty; other values pass
            // through unchanged.
            if ("Open".equals(resolution)) {
                resolution = "Opened,Archived";
            } else if ("Any".equals(resolution)) {
                resolution = "";
            }

            String labelParam = StringUtils.defaultString(params.get("labels"));
            // Labels are split on commas without trimming, so "a, b" gives "a" and " b". An empty
            // parameter gives an empty array.
            String[] labels = labelParam.isEmpty() ? new String[0] : labelParam.split(",");

            // The labels operator defaults to OR when absent.
            String labelsOperator = StringUtils.defaultString(params.get("labels-operator"), "OR");

            // child-pages is true only for "true" in any letter case, and absent or other values
            // give false. Space and page are passed as given and may be null.
            Set<ReportEntity> reportEntities = macroSearcher.get(
                    params.get("space"),
                    params.get("page"),
                    labels,
                    labelsOperator,
                    context,
                    Boolean.valueOf(params.get("child-pages")),
                    type,
                    resolution);
            ctx.put("reportEntities", reportEntities);
        } catch (Exception e) {
            log.error(" Error rendering Talk Report macro", e);
            ctx.put("error", "talk.report.macro.error.rendering");
            // The error branch renders into the same ctx that was started for the report.
            return VelocityUtils.getRenderedTemplate("vm/talk-macro-error.vm", ctx);
        }
        return VelocityUtils.getRenderedTemplate("vm/talk-report-macro.vm", ctx);
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
