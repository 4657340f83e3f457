/*
 * Renders a course page macro for learning administrators. It reads the course's sections and
 * modules and resolves each module to its page, dropping module records whose page no longer
 * exists. It also reads course settings, works out the current user's due date and collects
 * license, access-mode and permission flags. All of this goes into a Velocity context that a
 * course template renders. Users who are not learning administrators get only a restriction
 * message, and nothing else is loaded for them.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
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
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.service.course.CourseCategoryService;
import com.norvonex.confluence.quiz.ao.service.course.CourseModuleService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSectionService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.DefaultCourseModuleService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizQuestionMapService;
import com.norvonex.confluence.quiz.entity.course.Module;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.BlueprintManager;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.utils.DueDateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CourseMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(CourseMacro.class);
    /**
     * Services injected through the constructor and held for the macro's lifetime; none of them is
     * reassigned after construction.
     */
    private CourseSectionService sectionService;
    private LicenseManager licenseManager;
    private PageManager pageManager;
    private CourseSettingsService settingsService;
    private SoyTemplateRenderer soyTemplateRenderer;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private CourseReportHelper reportHelper;
    private AccessModeCompatService accessModeCompatService;
    private QuizQuestionMapService quizQuestionMapService;
    private BlueprintManager blueprintManager;
    private QuizMacroManager quizMacroManager;
    private CourseModuleService moduleService;
    private CourseCategoryService categoryService;
    private DueDateHelper dueDateHelper;
    private CQPermissionHelper cqPermissionHelper;

    public CourseMacro(
            CourseSectionService sectionService,
            LicenseManager licenseManager,
            PageManager pageManager,
            CourseSettingsService settingsService,
            SoyTemplateRenderer soyTemplateRenderer,
            ConfluencePermissionHelper confluencePermissionHelper,
            CourseReportHelper reportHelper,
            AccessModeCompatService accessModeCompatService,
            QuizQuestionMapService quizQuestionMapService,
            BlueprintManager blueprintManager,
            CourseModuleService moduleService,
            QuizMacroManager quizMacroManager,
            CourseCategoryService categoryService,
            DueDateHelper dueDateHelper,
            CQPermissionHelper cqPermissionHelper) {
        this.sectionService = sectionService;
        this.licenseManager = licenseManager;
        this.pageManager = pageManager;
        this.settingsService = settingsService;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.reportHelper = reportHelper;
        this.accessModeCompatService = accessModeCompatService;
        this.quizQuestionMapService = quizQuestionMapService;
        this.blueprintManager = blueprintManager;
        this.quizMacroManager = quizMacroManager;
        this.moduleService = moduleService;
        this.categoryService = categoryService;
        this.dueDateHelper = dueDateHelper;
        this.cqPermissionHelper = cqPermissionHelper;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        // The permission check comes first, so for non-administrators no course data is read and
        // no module records are pruned.
        if (!cqPermissionHelper.isLearningAdministrator()) {
            return VelocityUtils.getRenderedTemplate("/vm/messages/learning-admin-restriction.vm", ctx);
        }
        // The course is the page that hosts the macro, so the page's ID doubles as the course ID
        // for every service call below.
        AbstractPage course = (AbstractPage) conversionContext.getEntity();
        long courseId = course.getId();
        // Stays true unless at least one module in any section resolves to a page that is not
        // deleted and that the current user can view.
        boolean isEmpty = true;

        CourseSection[] sections = sectionService.getTx(courseId);

        // Keyed by section ID, and every section gets an entry even when it has no visible
        // modules, so the template can look up any section without a null check.
        Map<Integer, List<Module>> moduleMap = new HashMap<>();

        for (CourseSection section : sections) {
            List<Module> modules = new ArrayList<>();
            for (CourseModule courseModule : section.getCourseModules()) {
                AbstractPage page = pageManager.getAbstractPage(courseModule.getModuleId());
                // A missing page means the module points at nothing, so rendering the macro also
                // deletes that module record from storage.
                if (page == null) {
                    moduleService.removeTx(courseId, courseModule.getID());
                } else if (!page.isDeleted() && confluencePermissionHelper.canView(page)) {
                    Module module = new Module(
                            courseModule.getID(),
                            courseModule.getModuleId(),
                            courseModule.getType(),
                            page.getTitle());
                    // Only quiz modules carry quiz data: an empty-quiz flag and, when the quiz has
                    // questions, its allowed number of attempts.
                    if (module.getType().equals(DefaultCourseModuleService.QUIZ_MODULE)) {
                        // A quiz counts as empty when its page has exactly zero mapped questions,
                        // and in that case its attempts are never read.
                        module.setEmptyQuiz(quizQuestionMapService.getQuestionsCount(module.getPageId()) == 0);
                        if (!module.getEmptyQuiz()) {
                            QuizParams quizParams = null;
                            // If the quiz settings can't be parsed, the error is logged and the
                            // module is still listed, keeping whatever attempts value Module holds
                            // by default.
                            try {
                                quizParams = quizMacroManager.getQuizParams(page);
                                module.setQuizAttempts(quizParams.getAttempts());
                            } catch (XhtmlException e) {
                                log.error("Failed to get number of quiz attempts", e);
                            }
                        }
                    }
                    modules.add(module);
                    // Set only after a module has been added to the list, so hidden or pruned
                    // modules never make the course count as non-empty.
                    isEmpty = false;
                }
            }
            moduleMap.put(section.getID(), modules);
        }
        // True only when the conversion context's output type is exactly "preview".
        boolean isPreview = "preview".equals(conversionContext.getOutputType());
        // Settings are created on first access, so rendering a new course also stores a default
        // settings record for it.
        CourseSettings settings = settingsService.getOrCreate(courseId);
        // The per-user due date is derived from the course-wide due date setting, then formatted
        // for display on the next line.
        Long dueDate = dueDateHelper.getCurrentUserDueDate(settings.getDueDate(), "");
        String userDueDate = dueDateHelper.formatDueDate(dueDate);

        ctx.put("bpId", blueprintManager.getBlueprintId("com.norvonex.confluence.quiz:quiz-blueprint", conversionContext.getSpaceKey()));
        ctx.put("settings", settings);
        ctx.put("isEmpty", isEmpty);
        ctx.put("page", course);
        ctx.put("moduleMap", moduleMap);
        ctx.put("sections", sections);
        ctx.put("isLicensed", licenseManager.isActive());
        ctx.put("readOnlyMode", accessModeCompatService.isReadOnlyAccessModeEnabled());
        ctx.put("isEditable", confluencePermissionHelper.canEdit(conversionContext));
        ctx.put("moduleStats", reportHelper.getModulesStats(courseId));
        ctx.put("isPreview", isPreview);
        ctx.put("categories", categoryService.getCategories());
        // The course's categories are copied into a mutable list so the template receives a List
        // rather than whatever type the settings return.
        ctx.put("selectedCategories", Lists.newArrayList(settings.getCourseCategories()));
        // defaultString turns a null setting into "", so the template always receives a string for
        // dueDate, dueDays and userDueDate.
        ctx.put("dueDate", StringUtils.defaultString(settings.getDueDate()));
        ctx.put("dueDays", StringUtils.defaultString(settings.getDueDays()));
        // Whitespace is trimmed so that a formatted date made only of spaces reaches the template
        // as "".
        ctx.put("userDueDate", StringUtils.defaultString(userDueDate).trim());

        // The Soy renderer is passed in the context so the Velocity template can render Soy
        // templates itself.
        ctx.put("soyRenderer", soyTemplateRenderer);
        return VelocityUtils.getRenderedTemplate("/vm/course/course-macro.vm", ctx);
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
            return execute(params, body, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
