/*
 * Renders an inline placeholder for one quiz result value, chosen by the type parameter, through a
 * Velocity template. The legacy wiki execute delegates with a null conversion context, which the
 * XHTML execute never reads.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class QuizResultElement extends BaseMacro implements Macro {

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        String demoValue;
        // type is lowercased before use and reaches the template in that form, so "Score" and
        // "score" behave alike. The parameter must be present because it is dereferenced directly.
        String type = params.get("type").toLowerCase();
        // A score type gets the percent-suffixed placeholder "_%"; every other type gets a bare
        // "_".
        if ("score".equals(type)) {
            demoValue = "_%";
        } else {
            demoValue = "_";
        }

        velocityContext.put("demoValue", demoValue);
        velocityContext.put("type", type);

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/quiz-result-element.vm", velocityContext);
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
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        try {
            // The null context is never read by the XHTML execute; its exception is rewrapped as
            // the legacy MacroException.
            return execute(map, s, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
