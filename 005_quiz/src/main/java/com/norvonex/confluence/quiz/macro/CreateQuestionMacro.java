/*
 * Renders an inline control for creating quiz questions, shown only to learning administrators.
 * The host page is treated as the quiz. The template gets the license state, the question
 * blueprint ID for the current space, edit permission, the quiz page ID and whether the page is
 * rendered for email. An isIndex flag is set from the "index" parameter or, failing that, from
 * whether the quiz has any settings.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.manager.BlueprintManager;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateQuestionMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(CreateQuestionMacro.class);
    private LicenseManager licenseManager;
    private CQPermissionHelper cqPermissionHelper;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private QuizMacroManager quizMacroManager;
    private BlueprintManager blueprintManager;

    public CreateQuestionMacro(LicenseManager licenseManager,
                               CQPermissionHelper cqPermissionHelper,
                               ConfluencePermissionHelper confluencePermissionHelper, QuizMacroManager quizMacroManager, BlueprintManager blueprintManager) {
        this.licenseManager = licenseManager;
        this.cqPermissionHelper = cqPermissionHelper;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.quizMacroManager = quizMacroManager;
        this.blueprintManager = blueprintManager;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // Non-administrators get only the restriction message, and none of the lookups below run
        // for them.
        if (!cqPermissionHelper.isLearningAdministrator()) {
            return VelocityUtils.getRenderedTemplate("/vm/messages/learning-admin-restriction.vm", velocityContext);
        }

        velocityContext.put("licensed", licenseManager.isActive());
        // The blueprint is looked up for the space of the page being rendered.
        velocityContext.put("bpId", blueprintManager.getBlueprintId("com.norvonex.confluence.quiz:question-blueprint", conversionContext.getSpaceKey()));
        velocityContext.put("spaceKey", conversionContext.getSpaceKey());
        // True only when the output device type is exactly "email".
        velocityContext.put("isEmail", "email".equals(conversionContext.getOutputDeviceType()));
        velocityContext.put("isEditable", confluencePermissionHelper.canEdit(conversionContext.getEntity()));
        // The ID of the host page is passed as the quiz ID.
        velocityContext.put("quizId", conversionContext.getEntity().getId());
        try {
            // Boolean.valueOf accepts "true" in any case, and a true value short-circuits, so the
            // quiz settings are read only when index isn't "true"; if reading them throws, the
            // error is logged and isIndex is left out of the context.
            velocityContext.put("isIndex", Boolean.valueOf(params.get("index")) || quizMacroManager.getQuizParams(conversionContext.getEntity()).isEmpty());
        } catch (XhtmlException e) {
            log.error("Failed to get Quiz settings", e);
        }

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/create-question.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // Output is inline, unlike the report and course macros, which render as blocks.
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
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        try {
            return execute(params, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
