/*
 * Renders a list of the current user's quiz answers through a Velocity template, along with the
 * licence state and the read-only flag. It implements only the XHTML Macro interface, so unlike
 * the other macros here it offers no legacy render-context entry point. It keeps no state between
 * calls beyond the injected collaborators, and each render asks the results helper for fresh
 * answers.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizResultsHelper;

import java.util.Map;

/**
 * Macro listing the quiz answers of the current user.
 */
public class UserQuizzes implements Macro {
    private LicenseManager licenseManager;
    private QuizResultsHelper quizResultsHelper;
    private AccessModeCompatService accessModeCompatService;

    public UserQuizzes(LicenseManager licenseManager, QuizResultsHelper quizResultsHelper,
                       AccessModeCompatService accessModeCompatService) {
        this.licenseManager = licenseManager;
        this.quizResultsHelper = quizResultsHelper;
        this.accessModeCompatService = accessModeCompatService;
    }

    @Override
    public String execute(Map<String, String> stringStringMap, String s, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("licensed", licenseManager.isActive());
        velocityContext.put("readOnlyMode", accessModeCompatService.isReadOnlyAccessModeEnabled());
        // The helper decides who the current user is; this macro passes it nothing.
        velocityContext.put("allAnswers", quizResultsHelper.getAnswersForCurrentUser());
        return VelocityUtils.getRenderedTemplate("/vm/quiz/report/user-quizzes-macro.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        // With no body and block output, the macro stands alone as a section of the page.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
