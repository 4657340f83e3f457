/*
 * Renders a block macro that converts its body from storage format into editor markup. It passes
 * that markup, together with the section id taken from the id parameter, to the
 * inplace-data-section Velocity template.
 */
package com.norvonex.confluence.extra.cipe.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.EditorFormatService;

import java.util.Map;

/**
 * Data container for inplace edit elements.
 *
 */
public class InPlaceDataSectionMacro implements Macro {
    private EditorFormatService editorFormatService;

    public InPlaceDataSectionMacro(EditorFormatService editorFormatService) {
        this.editorFormatService = editorFormatService;
    }

    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

        try {
            // A missing id parameter puts null under sectionId.
            ctx.put("sectionId", params.get("id"));
            // Converts with the macro's own conversion context, so the conversion sees the same
            // page and space as the rendering.
            String editMarkup = editorFormatService.convertStorageToEdit(body, context);

            // The markup passes through CDataHelper.wrap before it is placed in the context.
            editMarkup = CDataHelper.wrap(editMarkup);
            ctx.put("sectionContent", editMarkup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return VelocityUtils.getRenderedTemplate("templates/extra/cipe/vm/inplace-data-section.vm", ctx);
    }

    /**
     * A plain-text body means the body string is what convertStorageToEdit receives.
     */
    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
