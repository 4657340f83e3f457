/*
 * Renders an inline timestamp macro, both as page output through the vm/timestamp.vm Velocity
 * template and as an editor image placeholder. Both paths share getFormattedTime, so the editor
 * image and the rendered page show the same text. The date comes from one of three sources: the
 * page's first version, the page's last modification, or the macro's "time" parameter. It is then
 * formatted with the "format" parameter.
 */
package com.norvonex.confluence.handy.macros.macro.timestamp;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.util.TimeFormatter;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class TimestampMacro implements Macro, EditorImagePlaceholder {
    private final PageManager pageManager;
    private final TimeFormatter timeFormatter;
    private final LicenseManager licenseManager;
    private final VelocityHelperService velocityHelperService;

    public TimestampMacro(PageManager pageManager,
                          TimeFormatter timeFormatter,
                          LicenseManager licenseManager,
                          VelocityHelperService velocityHelperService) {
        this.pageManager = pageManager;
        this.timeFormatter = timeFormatter;
        this.licenseManager = licenseManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext)
        throws MacroExecutionException {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

        // The template receives the license state as "licensed" next to the formatted timestamp.
        // The timestamp is computed whatever the license state is.
        ctx.put("licensed", licenseManager.isActive());
        ctx.put("timestamp", getFormattedTime(params, conversionContext));

        return velocityHelperService.getRenderedTemplate("vm/timestamp.vm", ctx);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    @Override
    public ImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext context) {
        // The placeholder text is computed exactly as in execute, so the image width follows the
        // length of the formatted text.
        String timestamp = getFormattedTime(params, context);

        return new TimestampPlaceholder(timestamp);
    }

    private String getFormattedTime(Map<String, String> params, ConversionContext context) {
        String type = params.get("type");
        // hasCEO is false when there is no context or no entity. In that case both page-based
        // types fall through to the "time" parameter.
        boolean hasCEO = context != null && context.getEntity() != null;

        Date date;

        if (hasCEO && "Publishing the page".equals(type)) {
            // The first version (lowest number) gives the publish date. If the page has no
            // version history, the entity's creation date is used.
            date = pageManager.getVersionHistorySummaries(context.getEntity()).stream()
                .min(Comparator.comparingInt(VersionHistorySummary::getVersion))
                .map(VersionHistorySummary::getLastModificationDate)
                .orElseGet(() -> context.getEntity().getCreationDate());
        } else if (hasCEO && "The last page update".equals(type)) {
            // Uses the entity's own last modification date, not the version history.
            date = context.getEntity().getLastModificationDate();
        } else {
            // Used for any type other than the two recognised strings, or when there is no entity.
            // "time" must be epoch milliseconds as a decimal string; a missing or non-numeric
            // value makes Long.parseLong throw NumberFormatException.
            date = new Date(Long.parseLong(params.get("time")));
        }

        // The "format" parameter is passed to TimeFormatter unchanged.
        return timeFormatter.format(date, params.get("format"));
    }
}
