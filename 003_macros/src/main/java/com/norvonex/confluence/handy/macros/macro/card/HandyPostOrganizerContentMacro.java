/*
 * Renders one hand-made card with the same card template as the generated cards. execute trims the
 * link parameter and lets HandyLinkResolver turn it into the URL and content the template shows.
 * It also sanitizes the rich-text body before placing it in the card.
 */
package com.norvonex.confluence.handy.macros.macro.card;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.norvonex.confluence.handy.macros.manager.HandyDateFormatter;
import com.norvonex.confluence.handy.macros.manager.HandyLinkResolver;
import com.norvonex.confluence.handy.macros.storage.StorageConverter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HandyPostOrganizerContentMacro implements Macro {
    private final HandyLinkResolver linkResolver;

    private final HandyDateFormatter handyDateFormatter;

    private final VelocityHelperService velocityHelperService;

    public HandyPostOrganizerContentMacro(final HandyLinkResolver linkResolver,
                                          final HandyDateFormatter handyDateFormatter,
                                          final VelocityHelperService velocityHelperService) {
        this.linkResolver = linkResolver;
        this.handyDateFormatter = handyDateFormatter;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(final Map<String, String> params, final String body, final ConversionContext context) {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        ctx.put("handyDateFormatter", this.handyDateFormatter);

        // A missing link becomes an empty string, so the resolver never receives null.
        final String link = StringUtils.defaultString(params.get("link")).trim();
        final HandyLinkResolver.HandyLink handyLink = linkResolver.getURL(link, context);
        ctx.put("urlHtml", handyLink.getUrl());
        ctx.put("content", handyLink.getContent());
        ctx.put("body", StorageConverter.sanitize(body));

        // No width is set here; when this card sits in a cards macro body, that macro fills the
        // template's width placeholder.
        return velocityHelperService.getRenderedTemplate("vm/post-organizer-card.vm", ctx);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
