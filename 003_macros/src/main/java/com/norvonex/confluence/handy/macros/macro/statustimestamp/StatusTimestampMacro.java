/*
 * Renders an inline timestamp for the status macro named by the statusMacroId parameter through a
 * Velocity template, and supplies an editor placeholder with the same text. execute tries the id's
 * own last status change first. If that is missing it tries the last change of the id it was
 * remapped to during upgrade, then the page's creation time when the status sits on the current
 * page, and otherwise an empty string. The resolved id, format, license state and export flag go
 * into the template context, and in preview the timestamp can be replaced by the current date.
 */
package com.norvonex.confluence.handy.macros.macro.statustimestamp;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.timestamp.TimestampPlaceholder;

import java.util.Map;
import java.util.Optional;

public class StatusTimestampMacro implements Macro, EditorImagePlaceholder {

    private final LicenseManager licenseManager;
    private final VelocityHelperService velocityHelperService;
    private final StatusTimestampMacroService statusTimestampMacroService;

    public StatusTimestampMacro(final LicenseManager licenseManager,
                                final VelocityHelperService velocityHelperService,
                                final StatusTimestampMacroService statusTimestampMacroService) {
        this.licenseManager = licenseManager;
        this.velocityHelperService = velocityHelperService;
        this.statusTimestampMacroService = statusTimestampMacroService;
    }

    public String execute(final Map<String, String> params, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        final Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        final ContentEntityObject ceo = conversionContext.getEntity();

        // A missing or non-numeric id fails here, with a message naming the entered value.
        int statusMacroId = getStatusMacroId(params);
        final String format = params.get("format");
        final String statusTimestamp;
        final boolean isPresentOnPageFromEntity = statusTimestampMacroService.isStatusPresentOnPageFromStatusMacroEntity(statusMacroId);
        final boolean isPreview = conversionContext.getOutputType().equals("preview");

        if (isPresentOnPageFromEntity) {
             statusTimestamp = statusTimestampMacroService.getLastStatusTimestamp(statusMacroId, format);
        } else {
            final Optional<Integer> newIdOptional = statusTimestampMacroService.getNewStatusMacroId(statusMacroId);
            if (newIdOptional.isPresent()) {
                int newId = newIdOptional.get();
                statusTimestamp = statusTimestampMacroService.getLastStatusTimestamp(newId, format);
                // The mapped id replaces the old one, so the template context receives the new
                // status macro id.
                statusMacroId = newId;
            } else {
                // The id is neither present nor remapped, so creation time is used only when the
                // id is found on this page. For example, an id that points to another page yields
                // "".
                final boolean isPresentOnCurrentPage = statusTimestampMacroService.isStatusPresentOnCurrentPage(ceo, statusMacroId);
                statusTimestamp = isPresentOnCurrentPage ? statusTimestampMacroService.getCreationTimestamp(ceo, format) : "";
            }
        }

        ctx.put("licensed", licenseManager.isActive());
        ctx.put("statusMacroId", statusMacroId);
        ctx.put("format", format);
        ctx.put("statusTimestamp", statusTimestamp);
        // Only the "pdf" and "word" output types count as export.
        ctx.put("export", isPdfOrWordExport(conversionContext.getOutputType()));

        // Preview shows the current date whenever the id is not present via its status macro
        // entity, even if a remapped id produced a timestamp above.
        if (isPreview && !isPresentOnPageFromEntity) {
            ctx.put("statusTimestamp", statusTimestampMacroService.createTimestampFromCurrentDate(format));
        }

        return velocityHelperService.getRenderedTemplate("vm/status-timestamp/status-timestamp-macro.vm", ctx);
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
    public ImagePlaceholder getImagePlaceholder(final Map<String, String> params, final ConversionContext context) {
        // Unlike execute, a bad id here throws the plain NumberFormatException; the upgrade
        // mapping is applied when the id itself is not present.
        final int statusMacroId = Integer.parseInt(params.get("statusMacroId"));
        final String format = params.get("format");
        // Uses the same order as execute, but with no current-page creation-time fallback and no
        // preview override, so an unknown id gives an empty placeholder.
        final String statusTimestamp = statusTimestampMacroService.isStatusPresentOnPageFromStatusMacroEntity(statusMacroId)
                ? statusTimestampMacroService.getLastStatusTimestamp(statusMacroId, format)
                : statusTimestampMacroService.getNewStatusMacroId(statusMacroId)
                        .map(newId -> statusTimestampMacroService.getLastStatusTimestamp(newId, format))
                        .orElse("");

        return new TimestampPlaceholder(statusTimestamp);
    }

    private int getStatusMacroId(final Map<String,String> params) {
        final String statusMacroId = params.get("statusMacroId");

        try {
            return Integer.parseInt(statusMacroId);
        } catch (final NumberFormatException ex) {
            // The parse failure is rethrown as a new NumberFormatException whose message shows the
            // raw value; a missing parameter shows as "null", and the original exception is not
            // attached.
            throw new NumberFormatException("Incorrect Status ID - \"" + statusMacroId + "\". Please, enter the number in the Status ID field.");
        }
    }

    private boolean isPdfOrWordExport(final String outputType) {
        return "pdf".equals(outputType) || "word".equals(outputType);
    }
}
