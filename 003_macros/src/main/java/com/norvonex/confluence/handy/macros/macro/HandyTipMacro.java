/*
 * Renders a tip around the macro's rich-text body through a Velocity template, with the license
 * state and an id. PDF and Word exports get a single space instead.
 */
package com.norvonex.confluence.handy.macros.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.norvonex.confluence.handy.macros.license.LicenseManager;

import java.util.Map;

public class HandyTipMacro implements Macro {

    private final LicenseManager licenseManager;
    private final VelocityHelperService velocityHelperService;

    public HandyTipMacro(final LicenseManager licenseManager, final VelocityHelperService velocityHelperService) {
        this.licenseManager = licenseManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) {
        // Only the output types "pdf" and "word" skip the template. Every other output type,
        // including normal page display, renders the tip.
        if ("pdf".equals(context.getOutputType()) || "word".equals(context.getOutputType())) {
            return " ";
        } else {
            final Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

            ctx.put("licensed", licenseManager.isActive());
            ctx.put("body", body);
            // The id is passed on as given, and is null when the parameter is missing.
            ctx.put("id", params.get("id"));

            return velocityHelperService.getRenderedTemplate("vm/tip-macro.vm", ctx);
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
