/*
 * REST endpoints that create and edit quiz question pages, link questions to quizzes, manage
 * per-quiz question categories and render quiz reports as HTML. Each endpoint checks page
 * permissions through the permission helper and answers 403 on refusal. A quiz id is used as a
 * page id, so changing a quiz requires edit rights on that page. A question page is built by
 * rendering a Velocity template with media macros inserted, then created under a parent page. Quiz
 * membership, order and categories are kept by the question-map and category services.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.service.quiz.QuestionCategoryService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizQuestionMapService;
import com.norvonex.confluence.quiz.entity.ParentPage;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionsStats;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.QuestionStatsHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.QuizMediaInserter;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.manager.UpdateMacroManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Anonymous access is allowed at class level, so the permission check inside each method decides
 * what any caller, signed in or not, may do.
 */
@AnonymousAllowed
@Path("quiz-question")
public class QuestionRest {

    private PageManager pageManager;
    private QuizMacroManager quizMacroManager;
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;
    private QuizPageManager quizPageManager;
    private QuizMediaInserter quizMediaInserter;
    private LabelManager labelManager;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private QuizQuestionMapService quizQuestionMapService;
    private UpdateMacroManager updateMacroManager;
    private QuestionCategoryService categoryService;
    private QuestionStatsHelper statsHelper;
    private SoyTemplateRenderer soyTemplateRenderer;

    public QuestionRest(PageManager pageManager,
                        QuizMacroManager quizMacroManager,
                        I18NBeanFactory i18NBeanFactory,
                        LocaleManager localeManager,
                        QuizPageManager quizPageManager,
                        QuizMediaInserter quizMediaInserter,
                        LabelManager labelManager,
                        ConfluencePermissionHelper confluencePermissionHelper,
                        QuizQuestionMapService quizQuestionMapService,
                        UpdateMacroManager updateMacroManager,
                        QuestionCategoryService categoryService,
                        QuestionStatsHelper statsHelper,
                        SoyTemplateRenderer soyTemplateRenderer) {
        this.pageManager = pageManager;
        this.quizMacroManager = quizMacroManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
        this.quizPageManager = quizPageManager;
        this.quizMediaInserter = quizMediaInserter;
        this.labelManager = labelManager;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.quizQuestionMapService = quizQuestionMapService;
        this.updateMacroManager = updateMacroManager;
        this.categoryService = categoryService;
        this.statsHelper = statsHelper;
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    @GET
    @Path("parent-page")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMails(@QueryParam("pageId") Long pageId) throws Exception {
        // The page is loaded before the view check, and the check is made on that page object.
        Page page = pageManager.getPage(pageId);

        if (!confluencePermissionHelper.canView(page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Page parent = page.getParent();

        // A page with no parent gets 200 with an empty body instead of a ParentPage.
        if (parent == null)
            return Response.ok().build();

        // Quiz parameters are read from the parent page, not from the requested page.
        QuizParams params = quizMacroManager.getQuizParams(parent);
        // The second argument is true when the parent's quiz parameters are empty.
        ParentPage parentPage = new ParentPage(parent.getId(), params.isEmpty());
        return Response.ok(parentPage).build();
    }

    @POST
    @Path("create")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@FormParam("pageId") Long pageId,
                           @FormParam("text") String text,
                           @FormParam("extension") String extension,
                           @FormParam("type") Integer type,
                           @FormParam("answers") List<String> answers,
                           @FormParam("quizIds") List<Long> quizIds,
                           @FormParam("correct") String correct,
                           @FormParam("random") String random,
                           @FormParam("correctFeedback") String correctFeedback,
                           @FormParam("wrongFeedback") String wrongFeedback,
                           @FormParam("categoryId") Integer categoryId) {
        Page parent = pageManager.getPage(pageId);
        // The conversion context is built from the parent page, and it is used for every media
        // macro created for answers, feedback and the extension.
        DefaultConversionContext context = new DefaultConversionContext(parent.toPageContext());
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Creating a question needs both edit rights on the parent and page-creation rights in the
        // parent's space.
        if (!confluencePermissionHelper.canEdit(parent) ||
                !confluencePermissionHelper.canCreatePage(parent.getSpace())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Every target quiz is checked before anything is written, so a single forbidden quiz id
        // stops the request before the page exists.
        if (quizIds != null) {
            for (Long quizId : quizIds)
                if (!confluencePermissionHelper.canEdit(quizId))
                    return Response.status(Response.Status.FORBIDDEN).build();
        }

        List<String> answersWithMedia = new ArrayList<>();
        // Answers keep their submitted order, and each one is converted separately.
        for (String answer : answers)
            answersWithMedia.add(quizMediaInserter.createMediaMacros(answer, context));

        Map<String, Object> params = new HashMap<>();
        // The numeric type is turned into the label the template uses; getQuestionType holds the
        // mapping.
        params.put("type", getQuestionType(type));
        params.put("answers", answersWithMedia);
        params.put("correct", correct);
        params.put("random", random);
        // An empty feedback string becomes a non-breaking space entity instead of being passed
        // through the media inserter. The same rule applies to the wrong-answer feedback on the
        // next line.
        params.put("correctFeedbackWithHtml", correctFeedback.isEmpty() ? "&nbsp;" : quizMediaInserter.createMediaMacros(correctFeedback, context));
        params.put("wrongFeedbackWithHtml", wrongFeedback.isEmpty() ? "&nbsp;" : quizMediaInserter.createMediaMacros(wrongFeedback, context));
        // The i18n bean follows the current user's locale, so template text is rendered in that
        // locale.
        params.put("i18n", i18NBeanFactory.getI18NBean(localeManager.getLocale(user)));
        params.put("extensionWithHtml", quizMediaInserter.createMediaMacros(extension, context));

        String body = VelocityUtils.getRenderedTemplate("/vm/quiz/question/question.vm", params);

        // The question text is passed with each newline replaced by a space, together with the
        // rendered body. For example, "What is\n2+2?" becomes "What is 2+2?".
        Page page = quizPageManager.createPage(parent, user, text.replaceAll("\n", " "), body);
        // Every created question page receives the "question" label.
        LabelUtil.addLabel("question", labelManager, page);

        // Each quiz gets its own mapping. For every quiz, the category is resolved from the
        // requested category id by the category service.
        if (quizIds != null) {
            for (Long quizId : quizIds)
                quizQuestionMapService.add(quizId, page.getId(), categoryService.getDefaultCategory(quizId,
                        categoryId));
        }

        // The response body is the id of the new question page.
        return Response.ok(page.getId()).build();
    }

    @POST
    @Path("change-answers")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAnswers(@FormParam("pageId") Long pageId,
                                  @FormParam("value") String value) throws Exception {
        // Only the "answers" parameter is placed in the map handed to the macro manager for the
        // page's quiz-answers macro.
        if (!confluencePermissionHelper.canEdit(pageId))
            return Response.status(Response.Status.FORBIDDEN).build();

        Map<String, String> params = new HashMap<>(1);
        params.put("answers", value);
        updateMacroManager.updateParams(pageId, "quiz-answers", params);

        return Response.ok().build();
    }

    @POST
    @Path("change-answers-randomize")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAnswersRandomize(@FormParam("pageIds") List<Long> pageIds,
                                           @FormParam("values") List<String> values) throws Exception {
        // pageIds and values are paired by index, so values needs at least as many entries as
        // pageIds. Permission is checked page by page inside the loop. When a later page is
        // forbidden, the pages before it have already been updated by the time 403 is returned.
        for (int i = 0; i < pageIds.size(); i++) {
            if (!confluencePermissionHelper.canEdit(pageIds.get(i)))
                return Response.status(Response.Status.FORBIDDEN).build();

            Map<String, String> params = new HashMap<>(1);
            params.put("random", values.get(i));
            updateMacroManager.updateParams(pageIds.get(i), "quiz-answers", params);
        }

        return Response.ok().build();
    }

    @POST
    @Path("remove-question")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeQuestion(@FormParam("pageIds") List<Long> pageIds,
                                   @FormParam("quizIds") List<Long> quizIds) {
        // Each quiz is checked and then has every listed page removed from it. For example,
        // quizIds [A, B] with pageIds [p1, p2] remove (A,p1), (A,p2), (B,p1) and (B,p2). A
        // forbidden quiz returns 403 after the earlier quizzes have already been changed.
        for (Long quizId : quizIds) {
            if (!confluencePermissionHelper.canEdit(quizId))
                return Response.status(Response.Status.FORBIDDEN).build();

            for (Long pageId : pageIds)
                quizQuestionMapService.remove(quizId, pageId);
        }

        return Response.ok().build();
    }

    @POST
    @Path("add-questions")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addQuestion(@FormParam("questionIds") List<Long> questionIds,
                                @FormParam("quizIds") List<Long> quizIds,
                                @FormParam("categoryId") Integer categoryId) {
        for (Long quizId : quizIds) {
            if (!confluencePermissionHelper.canEdit(quizId))
                return Response.status(Response.Status.FORBIDDEN).build();

            // The category is resolved once per quiz and shared by every question added to that
            // quiz.
            QuestionCategory category = categoryService.getDefaultCategory(quizId, categoryId);
            for (Long questionId : questionIds) {
                quizQuestionMapService.add(quizId, questionId, category);
            }
        }

        return Response.ok().build();
    }

    @POST
    @Path("question/reorder")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorderModules(@FormParam("quizId") Long quizId,
                                   @FormParam("ids") List<Long> ids,
                                   @FormParam("id") Long id,
                                   @FormParam("categoryId") Integer categoryId) {
        if (!confluencePermissionHelper.canEdit(quizId))
            return Response.status(Response.Status.FORBIDDEN).build();

        // The new order is applied first. The single question given by id is then assigned to
        // categoryId within the same quiz.
        quizQuestionMapService.reorder(quizId, ids);
        quizQuestionMapService.setCategory(quizId, id, categoryId);

        return Response.ok().build();
    }

    @POST
    @Path("category/add")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCategory(@FormParam("name") String name,
                                @FormParam("quizId") Long quizId) {
        if (!confluencePermissionHelper.canEdit(quizId))
            return Response.status(Response.Status.FORBIDDEN).build();

        // Responds with the ID of the newly created category.
        return Response.ok(categoryService.create(quizId, name).getID()).build();
    }

    @POST
    @Path("category/rename")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameCategory(@FormParam("name") String name,
                                   @FormParam("id") Integer id,
                                   @FormParam("quizId") Long quizId) {
        if (!confluencePermissionHelper.canEdit(quizId))
            return Response.status(Response.Status.FORBIDDEN).build();

        categoryService.rename(quizId, id, name);
        return Response.ok().build();
    }

    @DELETE
    @Path("category/delete")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameCategory(@FormParam("ids") List<Integer> ids,
                                   @FormParam("quizId") Long quizId) {
        if (!confluencePermissionHelper.canEdit(quizId))
            return Response.status(Response.Status.FORBIDDEN).build();

        return Response.ok(categoryService.remove(quizId, ids)).build();
    }

    @POST
    @Path("category/reorder")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorderCategory(@FormParam("quizId") Long quizId,
                                    @FormParam("ids") List<Integer> ids) {
        if (!confluencePermissionHelper.canEdit(quizId))
            return Response.status(Response.Status.FORBIDDEN).build();

        // The ids list is passed to the service in the order sent.
        categoryService.reorder(quizId, ids);
        return Response.ok().build();
    }

    @GET
    @Path("categories/report")
    @XsrfProtectionExcluded @Produces(MediaType.TEXT_HTML)
    public Response getCategoriesReport(@QueryParam("quizId") Long quizId) throws MacroExecutionException {
        // The quiz id is loaded as a page, and view rights on that page gate the report.
        AbstractPage page = pageManager.getPage(quizId);

        if (!confluencePermissionHelper.canView(page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Both reports compute the same statistics. This one puts the per-category part into the
        // context and also passes the Soy renderer to the template.
        QuestionsStats data = statsHelper.getStats(page, false, page.getSpaceKey());

        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("soyRenderer", soyTemplateRenderer);
        velocityContext.put("categoriesStats", data.getStats());

        String html = VelocityUtils.getRenderedTemplate("/vm/quiz/report/category-report.vm", velocityContext);
        return Response.ok(html).build();
    }

    @GET
    @Path("questions/report")
    @XsrfProtectionExcluded @Produces(MediaType.TEXT_HTML)
    public Response getQuestionsReport(@QueryParam("quizId") Long quizId) throws MacroExecutionException {
        AbstractPage page = pageManager.getPage(quizId);

        if (!confluencePermissionHelper.canView(page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Only the per-question part of the statistics is put into this template's context.
        QuestionsStats data = statsHelper.getStats(page, false, page.getSpaceKey());

        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("questionsStats", data.getQuestions());
        String html = VelocityUtils.getRenderedTemplate("/vm/quiz/report/questions-report.vm", velocityContext);

        return Response.ok(html).build();
    }

    @GET @Path("macro") @XsrfProtectionExcluded @Produces(MediaType.TEXT_HTML)
    public Response getMacro(@QueryParam("quizId") Long quizId) throws XhtmlException {
        AbstractPage page = pageManager.getPage(quizId);
        if (!confluencePermissionHelper.canView(page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The macro manager renders the questions report macro for the page, and its output is
        // returned as HTML.
        return Response.ok(quizMacroManager.renderQuestionsReportMacro(page)).build();
    }

    /**
     * Maps the numeric question type to the label the template expects. 0 is multiple choice, 3 is
     * free text and 4 is automatically checked free text. Any other value, such as 1 or 2, falls
     * back to single choice.
     */
    private String getQuestionType(int type) {
        switch (type) {
            case 0:
                return "Multiple choice";
            case 3:
                return "Free text";
            case 4:
                return "Free text (checked automatically)";
            default:
                return "Single choice";
        }
    }

}
