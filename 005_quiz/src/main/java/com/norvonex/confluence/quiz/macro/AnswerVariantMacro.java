/*
 * Renders one answer option of a quiz question through a Velocity template. It passes the raw
 * body, a flag for whether the body has any visible content, a per-render element id and an
 * editable flag. The legacy render path wraps its render context and delegates to the main execute
 * method.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;

import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;

public class AnswerVariantMacro extends BaseMacro implements Macro {

    private ConfluencePermissionHelper confluencePermissionHelper;

    public AnswerVariantMacro(ConfluencePermissionHelper confluencePermissionHelper) {
        this.confluencePermissionHelper = confluencePermissionHelper;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {

        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // All tags except img and iframe are removed, along with non-breaking spaces. For example,
        // a body of "<p>&nbsp;</p>" with a real U+00A0 character becomes empty, while "<p><img
        // ...></p>" keeps the image tag and counts as content.
        String text = body.replaceAll("<(?!img|iframe).*?>", "").replaceAll("\u00a0", "").trim();

        // The template gets a boolean saying whether any visible content is left, not the stripped
        // text itself.
        velocityContext.put("text", !text.isEmpty());
        velocityContext.put("body", body);
        // The md5 hex digest of the body has a random non-negative int appended. Two options with
        // the same body therefore still get different ids, and the id changes on every render.
        velocityContext.put("id", DigestUtils.md5Hex(body) + new Random().nextInt(Integer.MAX_VALUE));

        // An option counts as editable when the page context has a "quiz" parameter, whatever its
        // value, or when the helper allows editing the entity being rendered.
        velocityContext.put("editable", conversionContext.getPageContext().getParam("quiz") != null || confluencePermissionHelper.canEdit(conversionContext.getEntity()));

        return VelocityUtils.getRenderedTemplate("/vm/quiz/question/answer.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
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
            // The legacy path wraps its render context, which execute dereferences for the editable
            // flag.
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
