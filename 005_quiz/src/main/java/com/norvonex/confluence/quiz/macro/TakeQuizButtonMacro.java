package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the button that starts a quiz. The quiz is named by the "quizid" macro parameter, not by
 * the page being rendered.
 */
public class TakeQuizButtonMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(QuizzesMacro.class);
    private LicenseManager licenseManager;
    private QuizMacroManager quizMacroManager;
    private PageManager pageManager;

    public TakeQuizButtonMacro(LicenseManager licenseManager, QuizMacroManager quizMacroManager,
                               PageManager pageManager) {
        this.licenseManager = licenseManager;
        this.quizMacroManager = quizMacroManager;
        this.pageManager = pageManager;
    }

    /**
     *
     * @param params Map containing macro parameters (key: parameter name; value: parameter value)
     * @param body String containing inner macro content (has sense only for paired macros)
     * @param conversionContext the conversion context
     * @return the result of macro rendering
     */
    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        // "quizid" must be present and numeric, or parsing throws before anything renders. If no
        // page has that id, the page is null, and a later call or log line dereferencing it fails.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(params.get("quizid")));
        // When the quiz params cannot be read, the error is logged and the button still renders.
        // The template then sees no "anonymous" or "anonymousConfirmation" keys.
        try {
            QuizParams quizParams = quizMacroManager.getQuizParams(page);
            velocityContext.put("anonymous", quizParams.isAnonymous());
            velocityContext.put("anonymousConfirmation", quizParams.isAnonymousConfirmation());
        } catch (XhtmlException e) {
            log.error("Failed to get quiz params: quizId=" + page.getId(), e);
        }
        velocityContext.put("quiz", params.get("quizid"));
        // Boolean.valueOf is true only for "true", ignoring case; a missing or other value gives
        // false.
        velocityContext.put("newTab", Boolean.valueOf(params.get("new-tab")));
        velocityContext.put("author", params.get("author"));
        velocityContext.put("licensed", licenseManager.isActive());
        // The output device type is read from the conversion context, which the legacy path
        // wraps around its render context.
        velocityContext.put("mobile", "mobile".equals(conversionContext.getOutputDeviceType()));

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/take-quiz-btn.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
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
            // Forwards to the XHTML overload with the render context wrapped as a conversion
            // context, and wraps its checked exception for the legacy API.
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
