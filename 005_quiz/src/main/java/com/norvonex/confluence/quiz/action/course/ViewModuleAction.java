/*
 * Opens one course module for an enrolled user. doDefault checks the link, loads the enrollment,
 * chooses a module, and renders its page at the version stored on the user's answer. It then
 * records the answer as started, and for quiz modules redirects to the quiz view with re-encrypted
 * params. The module choice goes from the requested questionId, if the course settings allow it,
 * to the first watching answer's module, then the first active module, then the first course
 * module. The rendered body and the started answer are kept in fields for the view to read.
 */
package com.norvonex.confluence.quiz.action.course;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.norvonex.confluence.quiz.action.DefaultViewContentAction;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.service.course.CourseModuleService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.course.DefaultCourseModuleService;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.quiz.question.Question;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.MutablePair;

public class ViewModuleAction extends DefaultViewContentAction {
    private static final String COURSE_ENROLL_DELETED_TEMPLATE = "course-enroll-deleted" ;

    private CourseStateEntityService courseStateEntityService;
    private CourseModuleService courseModuleService;

    private Question modulePage;
    private CourseAnswers answers;
    private CourseSettingsService courseSettingsService;

    public void setCourseStateEntityService(CourseStateEntityService courseStateEntityService) {
        this.courseStateEntityService = courseStateEntityService;
    }

    public void setCourseModuleService(CourseModuleService courseModuleService) {
        this.courseModuleService = courseModuleService;
    }

    public String doDefault() throws Exception {

        // validate access to module
        MailParams params = getParam();
        // An unauthorized link returns LOGIN instead of showing the module.
        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return LOGIN;
        }

        Optional<CourseEnrollWrapper> wrapperOpt = courseStateEntityService.getCourseEnrollWrapper(params.getUid(), params.getQid(), params.getRid());
        if (!wrapperOpt.isPresent()) return COURSE_ENROLL_DELETED_TEMPLATE;


        CourseEnrollWrapper  courseEnrollWrapper = wrapperOpt.get();
        // Status 4 returns the overdue template before any module is chosen or started.
        if (courseEnrollWrapper.getStatus() == 4) {
            return OVERDUE_TEMPLATE;
        }

        // get module for viewing
        CourseModule[] allModules = this.courseModuleService.getCourseStateInitialModules((long) courseEnrollWrapper.getID());
        CourseModule[] activeModules = courseEnrollWrapper.getCourseModules();
        CourseModule module = null;
        final Long moduleId = this.getQuestionId();
        // A requested module is used only if its id is among the allowed ids. Otherwise the
        // fallbacks below apply.
        if (moduleId != null) {
            CourseSettings settings = courseSettingsService.getOrCreate(courseEnrollWrapper.getCourseId());
            // Answers for this course and user are fetched as of the enrollment's start date, and
            // they decide which ids are allowed.
            final CourseAnswers[] courseAnswers = courseStateEntityService.getAnswers(params.getQid(), params.getUid(), courseEnrollWrapper.getStartDate());
            final List<Long> allowedModuleIds = getAllowedModuleIds(settings, allModules, courseAnswers, activeModules);
            if (allowedModuleIds.contains(moduleId)) {
                // The module object is taken from allModules, so an allowed id that is missing
                // from that array still leaves module null.
                module = Arrays.stream(allModules).filter(m -> moduleId.equals(m.getModuleId())).findAny().orElse(null);
            }
        }

        if (module == null) {
            CourseAnswers[] watchingAnswers = courseStateEntityService.findWatchingAnswer(params.getUid(), params.getQid(), params.getAid(), courseEnrollWrapper.getStartDate());
            // The last watching module is active
            if (watchingAnswers.length > 0) {
               // Matches the first watching answer's module id against the course modules.
               for (CourseModule courseModule : allModules) {
                    if (courseModule.getModuleId().equals(watchingAnswers[0].getModuleId())) {
                        module = courseModule;
                        break;
                    }
                }
            }

            if (module == null) {
                // Fallback order: the first active module, then the first course module.
                if (activeModules.length > 0) {
                    module = activeModules[0];
                } else {
                    module = allModules[0];
                }
            }
        }


        // get page content and version
        answers = courseStateEntityService.getAnswer(params.getUid(), params.getQid(), params.getAid(), module.getModuleId(), courseEnrollWrapper.getStartDate())[0];
        // Renders the module at the page version recorded on the answer just fetched. The rendered
        // page's own version is then passed to startAnswer.
        MutablePair<String, AbstractPage> pair = quizPageManager.renderPage(module.getModuleId(), answers.getPageVersion(), getAuthor(courseEnrollWrapper.getAuthor()), params);
        AbstractPage page = pair.getRight();
        String body = pair.getLeft();

        // start answer
        answers = courseStateEntityService.startAnswer(params.getUid(), params.getQid(), params.getAid(), module.getModuleId(), page.getVersion(), courseEnrollWrapper);

        // Only status 1 moves the enrollment's current module to this one.
        if (courseEnrollWrapper.getStatus() == 1) {
            // change course enroll state
            courseStateEntityService.moveToModule(params.getUid(), params.getQid(), params.getAid(), module.getModuleId(), courseEnrollWrapper);
        }

        // For quiz modules, the params are rewritten so the qid is the module id and the rid is
        // the answer's quiz state id. They are then encrypted into a new qsd for the quiz view.
        if (module.getType().equals(DefaultCourseModuleService.QUIZ_MODULE)) {
            params.setQid(module.getModuleId());
            params.setRid(answers.getQuizStateId());
            StaticHttpContext httpContext = new StaticHttpContext();
            // The encrypted text is URL-encoded because it is placed into the query string.
            httpContext.getResponse().sendRedirect(getGlobalSettings().getBaseUrl() + "/quiz/course/viewQuiz.action?qsd=" + GeneralUtil.urlEncode(QuizEncrypter.encrypt(params)));
        }

        // Keeps the rendered body, module id and start date for the view, which reads them through
        // getModule.
        modulePage = new Question(body, module.getModuleId(), courseEnrollWrapper.getStartDate());
        return SUCCESS;
    }

    public Question getModule() {
        return modulePage;
    }

    public CourseAnswers getAnswers() {
        return answers;
    }

    public void setCourseSettingsService(CourseSettingsService courseSettingsService) {
        this.courseSettingsService = courseSettingsService;
    }

    private List<Long> getAllowedModuleIds(CourseSettings settings, CourseModule[] allModules, CourseAnswers[] courseAnswers, CourseModule[] activeModules) {
        // With order unset or 0, only modules already answered are allowed, plus the first active
        // module when no answer has progress 1. For example, answers for modules 5 and 7, both
        // with progress 0, and active module 9 give [9, 5, 7]. Any other order value allows every
        // course module.
        if (settings.getOrder() == null || settings.getOrder().intValue() == 0) {
            final List<Long> ids = Arrays.stream(courseAnswers).map(CourseAnswers::getModuleId).collect(Collectors.toList());
            if (activeModules.length > 0 && Arrays.stream(courseAnswers).noneMatch(a -> a.getProgress().intValue() == 1)) {
                // Inserted at index 0, ahead of the answered ids; it can repeat an id that is
                // already in the list.
                ids.add(0, activeModules[0].getModuleId());
            }
            return ids;
        } else {
            return Arrays.stream(allModules).map(CourseModule::getModuleId).collect(Collectors.toList());
        }
    }
}
