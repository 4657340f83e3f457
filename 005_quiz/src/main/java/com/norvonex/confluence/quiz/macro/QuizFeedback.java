/*
 * Renders a quiz feedback block by passing the macro's rich-text body, together with a two-way
 * type flag, into a Velocity template. The XHTML execute and the legacy wiki execute both end in
 * the same method; the legacy one passes no conversion context.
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

public class QuizFeedback extends BaseMacro implements Macro {

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // Any type containing "wrong" in any case, such as "Wrong answer", maps to "wrong", and
        // every other value maps to "correct". The parameter is dereferenced directly, so it must
        // be present.
        velocityContext.put("type", params.get("type").toLowerCase().contains("wrong") ? "wrong" : "correct");
        velocityContext.put("body", body);

        return VelocityUtils.getRenderedTemplate("/vm/quiz/question/feedback.vm", velocityContext);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        try {
            // A null context does no harm here because the XHTML execute never reads it. Its
            // MacroExecutionException is rewrapped as the legacy MacroException.
            return execute(map, s, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

}
