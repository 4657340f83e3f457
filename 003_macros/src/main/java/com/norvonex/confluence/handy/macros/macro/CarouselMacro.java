/*
 * Renders a carousel around the macro's rich-text body through a Velocity template, passing the
 * license state and the display options. Each option takes a default when its parameter is
 * missing.
 */
package com.norvonex.confluence.handy.macros.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.norvonex.confluence.handy.macros.license.LicenseManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CarouselMacro implements Macro {

    private final LicenseManager licenseManager;
    private final VelocityHelperService velocityHelperService;

    public CarouselMacro(final LicenseManager licenseManager, final VelocityHelperService velocityHelperService) {
        this.licenseManager = licenseManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) {
        final Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

        ctx.put("licensed", licenseManager.isActive());
        ctx.put("body", body);
        // defaultString replaces only a null value, so a parameter given as an empty string
        // reaches the template empty instead of taking its default.
        ctx.put("preset", StringUtils.defaultString(params.get("preset"), "carousel"));
        ctx.put("controls", StringUtils.defaultString(params.get("controls"), "Center"));
        ctx.put("ratio", StringUtils.defaultString(params.get("ratio"), "2"));
        ctx.put("delay", StringUtils.defaultString(params.get("delay"), "5"));
        ctx.put("items", StringUtils.defaultString(params.get("items"), "auto"));
        // The random flag is true only for "true" in any letter case, and false when missing.
        ctx.put("random", Boolean.valueOf(params.get("random")));
        
        return velocityHelperService.getRenderedTemplate("vm/carousel-macro.vm", ctx);
    }

    @Override
    public BodyType getBodyType() {
        // The rich-text body reaches the template unchanged as the "body" value.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
