/*
 * Listens for pages created from the plugin's quiz, question and course blueprints and runs
 * follow-up setup for each kind. Spring calls afterPropertiesSet to register the bean with the
 * event publisher and destroy to unregister it. A quiz page gets creator permissions, four service
 * pages, a macro parameter rewrite on its own thread, the question index page in its space and, if
 * a course id was given, a course module. A question page either gets permissions or is mapped
 * into its quiz, and a course page gets permissions, a description and a first section.
 */
package com.norvonex.confluence.quiz.blueprint;

import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.norvonex.confluence.quiz.ao.service.course.CourseModuleService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSectionService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.DefaultCourseModuleService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuestionCategoryService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizQuestionMapService;
import com.norvonex.confluence.quiz.manager.ContentPermissionHelper;
import com.norvonex.confluence.quiz.manager.QuizServicePageManager;
import com.norvonex.confluence.quiz.manager.UpdateMacroManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class BlueprintListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(BlueprintListener.class);

    /**
     * Full module keys, made of the plugin key and the module key, compared with the blueprint
     * behind each created page; the index-page step below builds the same key as QUESTION_KEY by
     * hand.
     */
    private static final String QUIZ_KEY = "com.norvonex.confluence.quiz:quiz-blueprint";
    private static final String COURSE_KEY = "com.norvonex.confluence.quiz:course-blueprint";
    private static final String QUESTION_KEY = "com.norvonex.confluence.quiz:question-blueprint";

    /**
     * Collaborators passed to the constructor: the two blueprint managers serve only the
     * index-page step, eventPublisher serves only registration, and the rest serve the setup for
     * each kind.
     */
    private EventPublisher eventPublisher;
    private UpdateMacroManager updateMacroManager;
    private QuizServicePageManager quizServicePageManager;
    private QuizQuestionMapService quizQuestionMapService;
    private BlueprintManager blueprintManager;
    private ContentBlueprintManager contentBlueprintManager;
    private CourseSettingsService courseSettingsService;
    private CourseSectionService sectionService;
    private CourseModuleService moduleService;
    private QuestionCategoryService questionCategoryService;
    private ContentPermissionHelper contentPermissionHelper;


    public BlueprintListener(EventPublisher eventPublisher,
                             QuizQuestionMapService quizQuestionMapService,
                             UpdateMacroManager updateMacroManager,
                             QuizServicePageManager quizServicePageManager,
                             BlueprintManager blueprintManager,
                             ContentBlueprintManager contentBlueprintManager,
                             CourseSettingsService courseSettingsService,
                             CourseSectionService sectionService,
                             CourseModuleService moduleService,
                             QuestionCategoryService questionCategoryService,
                             ContentPermissionHelper contentPermissionHelper) {
        this.eventPublisher = eventPublisher;
        this.quizQuestionMapService = quizQuestionMapService;
        this.updateMacroManager = updateMacroManager;
        this.quizServicePageManager = quizServicePageManager;
        this.blueprintManager = blueprintManager;
        this.contentBlueprintManager = contentBlueprintManager;
        this.courseSettingsService = courseSettingsService;
        this.sectionService = sectionService;
        this.moduleService = moduleService;
        this.questionCategoryService = questionCategoryService;
        this.contentPermissionHelper = contentPermissionHelper;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // onBlueprintCreateEvent receives events only after this registration; destroy undoes it,
        // so a stopped bean no longer gets them.
        eventPublisher.register(BlueprintListener.this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(BlueprintListener.this);
    }

    @EventListener
    public void onBlueprintCreateEvent(BlueprintPageCreateEvent event) {
        if (QUIZ_KEY.equals(event.getBlueprint().getModuleCompleteKey())) {
            contentPermissionHelper.setContentPermission(event.getCreator(), event.getPage());
            try {
                Map<String, String> additionalQuizParams = new HashMap<>();

                // The four service pages are created one after another before the thread starts,
                // so their ids are in the map it reads. If one creation throws, the later pages
                // and the macro update are skipped.
                additionalQuizParams.put("success-page-id", quizServicePageManager.createSuccessPageAndReturnId(event));
                additionalQuizParams.put("fail-page-id", quizServicePageManager.createFailPageAndReturnId(event));
                additionalQuizParams.put("review-page-id", quizServicePageManager.createReviewPageAndReturnId(event));
                additionalQuizParams.put("start-page-id", quizServicePageManager.createStartPageAndReturnId((event)));
                additionalQuizParams.put("desc", (String) event.getContext().get("desc"));

                // The macro update runs on a new thread, so this handler does not wait for it, and
                // anything that thread throws is not caught by the catch below.
                new Thread(() -> updateMacroManager.updateQuizPageParams(event, additionalQuizParams)).start();
            } catch (Exception ex) {
                // After a failure the handler still goes on to the index page and course steps.
                log.error("Quiz on blueprint created event: unable to update quiz settings.");
            }

            Space space = event.getPage().getSpace();
            // Looks up the question blueprint as configured for this space, then creates and pins
            // its index page there.
            ModuleCompleteKey moduleCompleteKey = new ModuleCompleteKey("com.norvonex.confluence.quiz", "question-blueprint");
            ContentBlueprint contentBlueprint = contentBlueprintManager.getPluginBackedContentBlueprint(moduleCompleteKey, space.getKey());
            blueprintManager.createAndPinIndexPage(contentBlueprint, space);

            String courseId = (String) event.getContext().get("courseid");
            // An empty courseid means the quiz belongs to no course. Otherwise courseid and
            // sectionid must be numeric strings; for example, "42" and "3" add this page to course
            // 42 as a quiz module in section 3.
            if (!courseId.isEmpty()) {
                moduleService.addTx(Long.valueOf(courseId),
                        event.getPage().getId(),
                        DefaultCourseModuleService.QUIZ_MODULE,
                        Integer.valueOf((String) event.getContext().get("sectionid")));
            }
        } else if (QUESTION_KEY.equals(event.getBlueprint().getModuleCompleteKey())) {
            String quizIdParam = (String) event.getContext().get("quizid");
            // A question created outside any quiz gets the creator's content permissions. One
            // created for a quiz is instead mapped into that quiz under its default category, with
            // no permission call.
            if (quizIdParam.isEmpty()) {
                contentPermissionHelper.setContentPermission(event.getCreator(), event.getPage());
            } else {
                Long quizId = Long.valueOf(quizIdParam);
                quizQuestionMapService.add(quizId,
                        event.getPage().getId(),
                        questionCategoryService.getDefaultCategory(quizId, null));
            }
        } else if (COURSE_KEY.equals(event.getBlueprint().getModuleCompleteKey())) {
            contentPermissionHelper.setContentPermission(event.getCreator(), event.getPage());
            // A new course page stores the blueprint's desc value and gets a first section created
            // with an empty string.
            courseSettingsService.setDesc(event.getPage().getId(), (String) event.getContext().get("desc"));
            sectionService.addSectionTx(event.getPage().getId(), "");
        }
    }
}
