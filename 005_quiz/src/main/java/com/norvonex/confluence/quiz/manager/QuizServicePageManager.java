/*
 * Creates the child pages that go with a quiz page made from a blueprint: pass and fail feedback
 * pages, a review page and a start page. Each public method builds a parameter map holding an
 * I18NBean for the creator's locale and adds its own flags. It renders a Velocity template from
 * the classpath with that map and hands the result to QuizPageManager to create a page under the
 * event's page. The new page's id comes back as a string.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.HashMap;
import java.util.Map;

public class QuizServicePageManager {

    /**
     * Passed and failed pages share this one template; the success flag put into the parameters
     * tells them apart.
     */
    private static final String FEEDBACK_PAGE = "/vm/quiz/question/finish-feedback.vm";
    private static final String REVIEW_PAGE = "/vm/quiz/question/finish-feedback-review.vm";
    private static final String START_PAGE = "/vm/quiz/settings/start-page.vm";

    /**
     * Suffixes appended to the parent's display title, so a parent titled Java Basics yields
     * children such as Java Basics - Passed and Java Basics - Start page.
     */
    private static final String SUCCESS_PAGE_POSTFIX = " - Passed";
    private static final String FAIL_PAGE_POSTFIX = " - Failed";
    private static final String REVIEW_PAGE_POSTFIX = " - In Review";
    private static final String START_PAGE_POSTFIX = " - Start page";
    private static final String SUCCESS_PARAMETER = "success";
    private static final String INTERNALIZATION_PARAMETER = "i18n";

    private QuizPageManager quizPageManager;
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;

    public QuizServicePageManager(QuizPageManager quizPageManager, I18NBeanFactory i18NBeanFactory, LocaleManager localeManager) {
        this.quizPageManager = quizPageManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
    }

    public String createSuccessPageAndReturnId(final BlueprintPageCreateEvent event) {
        Map<String, Object> params = getParams(event);
        params.put(SUCCESS_PARAMETER, true);
        return createPageAndReturnId(FEEDBACK_PAGE, params, event, SUCCESS_PAGE_POSTFIX);
    }

    public String createFailPageAndReturnId(final BlueprintPageCreateEvent event) {
        Map<String, Object> params = getParams(event);
        params.put(SUCCESS_PARAMETER, false);
        return createPageAndReturnId(FEEDBACK_PAGE, params, event, FAIL_PAGE_POSTFIX);
    }

    public String createReviewPageAndReturnId(final BlueprintPageCreateEvent event) {
        Map<String, Object> params = getParams(event);
        return createPageAndReturnId(REVIEW_PAGE, params, event, REVIEW_PAGE_POSTFIX);
    }

    public String createStartPageAndReturnId(final BlueprintPageCreateEvent event) {
        Map<String, Object> params = getParams(event);
        return createPageAndReturnId(START_PAGE, params, event, START_PAGE_POSTFIX);
    }

    /**
     * A new map is built on each call, so the success flag set for one page type never carries
     * over to the next; the locale follows the event's creator.
     */
    private Map<String, Object> getParams(final BlueprintPageCreateEvent event) {
        I18NBean i18NBean = i18NBeanFactory.getI18NBean(localeManager.getLocale(event.getCreator()));
        Map<String, Object> params = new HashMap<>();
        params.put(INTERNALIZATION_PARAMETER, i18NBean);
        return params;
    }

    /**
     * The template is rendered before the page is created, so the body is fixed at creation; the
     * event's creator is passed on with the parent, and the returned id is the new child's, not
     * the parent's.
     */
    private String createPageAndReturnId(final String pathToTemplate, final Map<String, Object> params, final BlueprintPageCreateEvent event, final String postfixForPage) {
        String body = VelocityUtils.getRenderedTemplate(pathToTemplate, params);

        Page parent = event.getPage();
        Page createdChildPage = quizPageManager.createPage(parent, event.getCreator(), parent.getDisplayTitle() + postfixForPage, body);
        return createdChildPage.getIdAsString();
    }
}
