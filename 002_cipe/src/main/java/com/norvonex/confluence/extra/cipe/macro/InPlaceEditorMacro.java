/*
 * Renders an inline macro with no body through the inplace-editor Velocity template. The template
 * context holds one EditorParameters object under the key parameters, filled with the current
 * entity's id and the space key from the conversion context.
 */
package com.norvonex.confluence.extra.cipe.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

/**
 * Main macros which enable InPlace editor
 *
 */
public class InPlaceEditorMacro implements Macro {
    /**
     * The macro parameters and body are ignored, so the output depends only on the conversion
     * context.
     */
    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        return VelocityUtils.getRenderedTemplate("templates/extra/cipe/vm/inplace-editor.vm", getContext(context));
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * Protected, so a subclass can add entries to the template context on top of the editor
     * parameters.
     */
    protected Map<String, Object> getContext(ConversionContext context) {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        ctx.put("parameters", getEditorParameters(context));

        return ctx;
    }

    private EditorParameters getEditorParameters(final ConversionContext context) {
        EditorParameters params = new EditorParameters();
        // The entity's id is stored as the page id, and contentId is left null.
        params.setPageId(context.getEntity().getId());
        params.setSpaceKey(context.getSpaceKey());

        return params;
    }
}
