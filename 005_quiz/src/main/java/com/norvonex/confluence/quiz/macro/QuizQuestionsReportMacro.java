/*
 * Renders a per-question statistics report for quiz content, shown only to learning
 * administrators. The XHTML execute checks that role first and returns a restriction template if
 * it fails. Otherwise it asks the stats helper for figures for the current entity or space,
 * collects licence and edit flags, and renders a Velocity template that is also given a Soy
 * renderer. The legacy wiki execute wraps its render context in a DefaultConversionContext and
 * delegates, so both paths share one implementation.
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
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionsStats;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuestionStatsHelper;

import java.util.Map;

public class QuizQuestionsReportMacro extends BaseMacro implements Macro {

    private LicenseManager licenseManager;
    private CQPermissionHelper cqPermissionHelper;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private QuestionStatsHelper statsHelper;
    private SoyTemplateRenderer soyTemplateRenderer;

    /**
     * Collaborators arrive through constructor injection and are stored as given, with no null
     * checks.
     */
    public QuizQuestionsReportMacro(QuestionStatsHelper statsHelper,
                                    LicenseManager licenseManager,
                                    CQPermissionHelper cqPermissionHelper,
                                    ConfluencePermissionHelper confluencePermissionHelper,
                                    SoyTemplateRenderer soyTemplateRenderer) {
        this.statsHelper = statsHelper;
        this.licenseManager = licenseManager;
        this.cqPermissionHelper = cqPermissionHelper;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext ctx) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // The role check runs before any stats are gathered, so a non-administrator triggers no
        // statistics lookup.
        if (!cqPermissionHelper.isLearningAdministrator()) {
            return VelocityUtils.getRenderedTemplate("/vm/messages/learning-admin-restriction.vm", velocityContext);
        }

        // Only the presence of the parameter matters: any value for index, even "false", turns on
        // index mode. That flag goes to the stats helper with the entity and space key and is also
        // exposed to the template.
        boolean isIndex = params.get("index") != null;
        // The legacy execute path wraps its render context, so the context is never null here.
        QuestionsStats data = statsHelper.getStats(ctx.getEntity(), isIndex, ctx.getSpaceKey());

        velocityContext.put("soyRenderer", soyTemplateRenderer);

        // The licence state does not stop rendering here; it is only exposed to the template as a
        // flag.
        velocityContext.put("licensed", licenseManager.isActive());
        velocityContext.put("data", data);
        velocityContext.put("isIndex", isIndex);

        // Edit permission is checked against the whole conversion context, not just its entity.
        velocityContext.put("isEditable", confluencePermissionHelper.canEdit(ctx));

        // freeText is a fixed English label placed in the context, not a localized text.
        velocityContext.put("freeText", "Free text");
        return VelocityUtils.getRenderedTemplate("/vm/quiz/report/quiz-questions-macro.vm", velocityContext);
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
            // Wrapping the render context gives the XHTML execute a real context object to read
            // the entity, space key and edit permission from.
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

}
