/*
 * Renders a list of quizzes chosen by page id, giving a Velocity template each quiz's settings,
 * the licence state and the read-only mode. The XHTML execute parses the comma-separated quizzes
 * parameter, loads each page and skips missing or deleted ones. Each remaining page is paired with
 * its quiz parameters, and a question count is filled in where those parameters leave it
 * unlimited. A failure while reading one quiz's parameters is logged and replaced with defaults,
 * so the rest of the list still renders. The legacy wiki execute wraps its render context and
 * delegates.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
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
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.utils.DurationHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizzesMacro extends BaseMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QuizzesMacro.class);

    private PageManager pageManager;
    private QuizMacroManager quizMacroManager;
    private LicenseManager licenseManager;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private AccessModeCompatService accessModeCompatService;

    public QuizzesMacro(PageManager pageManager,
                        QuizMacroManager quizMacroManager,
                        LicenseManager licenseManager,
                        ConfluenceContentSearcher confluenceContentSearcher,
                        AccessModeCompatService accessModeCompatService) {
        this.pageManager = pageManager;
        this.quizMacroManager = quizMacroManager;
        this.licenseManager = licenseManager;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.accessModeCompatService = accessModeCompatService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // A LinkedHashMap keeps quizzes in the order their ids were listed, so iteration follows
        // the parameter's order.
        Map<ContentEntityObject, QuizParams> quizzes = new LinkedHashMap<>();

        // Ids are split on bare commas and are not trimmed. An empty entry, from a missing
        // parameter or a trailing comma, is skipped.
        for (String id : StringUtils.defaultString(params.get("quizzes")).split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            // Parsing sits outside the try, so an entry that is not a plain long, such as " 42"
            // with a leading space, throws NumberFormatException out of execute.
            AbstractPage page = pageManager.getAbstractPage(Long.parseLong(id));

            if (page != null && !page.isDeleted()) {
                QuizParams quizParams;
                try {
                    quizParams = quizMacroManager.getQuizParams(page);

                    // An unlimited count means the quiz uses all of its questions
                    if (quizParams.getCount() == Integer.MAX_VALUE) {
                        // The count becomes the number of structured questions found under the
                        // page for its creator; a quiz with 12 such questions gets count 12.
                        List<AbstractPage> searchables = confluenceContentSearcher.findStructuredQuestions(page.getId(), page.getCreator()).getQuestions();
                        quizParams.setCount(searchables.size());
                    }
                } catch (Exception e) {
                    quizParams = new QuizParams();
                    log.error("Failed to get quiz params: quizId=" + page.getId(), e);
                }
                quizzes.put(page, quizParams);
            }
        }

        velocityContext.put("quizzes", quizzes);
        // author is passed through as given and is null when the parameter is absent.
        velocityContext.put("author", params.get("author"));

        velocityContext.put("licensed", licenseManager.isActive());

        // Read-only access mode is exposed only as a flag; rendering continues either way.
        velocityContext.put("readOnlyMode", accessModeCompatService.isReadOnlyAccessModeEnabled());

        // A new DurationHelper is created on each render and placed in the context for the
        // template to call.
        velocityContext.put("durationHelper", new DurationHelper());

        // The ConversionContext is read here; the legacy execute path wraps its render context
        // in one.
        velocityContext.put("mobile", "mobile".equals(conversionContext.getOutputDeviceType()));

        return VelocityUtils.getRenderedTemplate("/vm/quiz/report/quizzes.vm", velocityContext);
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
            // Wrapping the render context supplies the ConversionContext that execute reads for
            // the output device type.
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

}
