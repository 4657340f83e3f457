/*
 * Renders a quiz answers report on the page that hosts the macro. A helper builds the report from
 * the macro parameters and the page. Whether the host page is one of the report's quizzes then
 * decides the view, edit and export flags, together with the user's permissions and the "export"
 * and "v" parameters. The page ID and version, the macro's own ID and fixed question-type labels
 * go into the Velocity context for the template.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnswersReport;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizAnswersHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizAnswersReportMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(QuizAnswersReportMacro.class);

    private QuizAnswersHelper quizAnswersHelper;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private LicenseManager licenseManager;

    public QuizAnswersReportMacro(QuizAnswersHelper quizAnswersHelper, ConfluencePermissionHelper confluencePermissionHelper,
                                  LicenseManager licenseManager) {
        this.quizAnswersHelper = quizAnswersHelper;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.licenseManager = licenseManager;
    }

    @Override
    public String execute(final Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        ContentEntityObject ceo = conversionContext.getEntity();
        // The host page's ID is compared against the report's quiz IDs and is also passed to the
        // template as pageId.
        long pagId = ceo.getId();

        AnswersReport report = quizAnswersHelper.buildReport(params, ceo);

        // True only when the page hosting the macro is one of the quizzes the report covers.
        boolean isQuizAdministration = report.getQuizIds().contains(pagId);

        velocityContext.put("licensed", licenseManager.isActive());
        velocityContext.put("report", report);
        // Both flags need the user's page permission and the host page to be among the report's
        // quizzes; either one alone gives false.
        velocityContext.put("viewable", confluencePermissionHelper.canView(ceo) && isQuizAdministration);
        // Boolean.valueOf yields true only for "true" in any case; a missing parameter gives
        // false.
        velocityContext.put("shouldHideCourseQuizzes", Boolean.valueOf(params.get("hide-from-course")));
        velocityContext.put("editable", confluencePermissionHelper.canEdit(ceo) && isQuizAdministration);
        // Fixed labels for the three question types, passed in for the template to use.
        velocityContext.put("freeText", "Free text");
        velocityContext.put("singleChoice", "Single choice");
        velocityContext.put("multipleChoice", "Multiple choice");
        velocityContext.put("isPreview", "preview".equals(conversionContext.getOutputType()));
        velocityContext.put("pageId", pagId);
        velocityContext.put("pageVersion", ceo.getVersion());
        // Export is on when "export" is "true", or when the host page is a covered quiz and "v" is
        // anything but "3"; for example, v=3 on a quiz page without "export" gives false, while
        // v=2 gives true.
        velocityContext.put("export", Boolean.valueOf(params.get("export")) || (isQuizAdministration && !"3".equals(params.get("v"))));

        // Relies on the conversion context having a MacroDefinition stored under the
        // "macroDefinition" property.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        // The macro ID is optional, so it is mapped to its string ID, or to "" when the definition
        // has none.
        velocityContext.put("macroId", macroDefinition.getMacroId().map(macroIdObject -> ((MacroId) macroIdObject).getId()).getOrElse(""));

        return VelocityUtils.getRenderedTemplate("/vm/quiz/report/quiz-answers-report.vm", velocityContext);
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
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        try {
            // Entry point for the older renderer: its context is wrapped in a
            // DefaultConversionContext and a MacroExecutionException is rethrown as a
            // MacroException.
            return execute(params, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
