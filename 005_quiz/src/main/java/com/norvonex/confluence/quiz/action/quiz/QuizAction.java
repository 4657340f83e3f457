/*
 * Drives the quiz page for one user's attempt. doDefault validates the request's mail params,
 * loads the attempt state and the quiz page, and builds per-question navigation for an active
 * attempt. It then picks a view from the state: cancelled; auto-start or start page for status 0;
 * score page for status 2; overdue; empty; or the normal quiz view with a count of pending
 * free-text questions. The getters read the entity, page and navigation list that doDefault sets,
 * so they work only after it has reached them.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.renderer.WikiStyleRenderer;
import com.norvonex.confluence.quiz.action.DefaultAction;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionNavigation;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.DurationHelper;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class QuizAction extends DefaultAction {

    private static final String SCORE_TEMPLATE = "score";
    private static final String EMPTY_TEMPLATE = "empty";
    private PageManager pageManager;
    private QuizPageManager quizPageManager;
    private QuizStateEntity entity;
    private Page page;
    private QuizMacroManager quizMacroManager;
    private DueDateHelper dueDateHelper;
    private WikiStyleRenderer wikiStyleRenderer;
    private int reviewCount;
    private String startPage;
    private String feedbackPage;
    private List<QuestionNavigation> navigations;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setQuizPageManager(QuizPageManager quizPageManager) {
        this.quizPageManager = quizPageManager;
    }

    public void setDueDateHelper(DueDateHelper dueDateHelper) {
        this.dueDateHelper = dueDateHelper;
    }

    public void setQuizMacroManager(QuizMacroManager quizMacroManager) {
        this.quizMacroManager = quizMacroManager;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public String doDefault() throws Exception {
        // In read-only mode the action returns read-only before reading any params or state.
        if (isReadOnlyMode()) {
            return "read-only";
        }
        MailParams params = getParam();
        // Rejects the request when it carries no params, or when its uid differs from the id the
        // user service finds for its key.
        if (params == null || userEntityService.getUserId(params.getKey()) != params.getUid()) {
            return ERROR;
        }
        entity = getStateEntity(params);
        if (entity == null) {
            return "none";
        }
        // The quiz page is looked up by the quiz id from the params; a missing or deleted page
        // returns before any later outcome.
        page = pageManager.getPage(getParam().getQid());
        if (page == null || page.isDeleted()) {
            return "deleted";
        }

        // Navigation is built only for an active attempt with a non-empty question list, and
        // before the cancelled check.
        if (Status.isActive(entity) && entity.getAllQuestions() != null && !entity.getAllQuestions().isEmpty()) {
            navigations = new ArrayList<>();
            for (String id : entity.getAllQuestions().split(",")) {
                Long pageId = Long.valueOf(id);
                QuestionNavigation navigation = new QuestionNavigation(pageId);
                QuizAnswersEntity answersEntity = quizService.getAnswer(params.getUid(), params.getQid(), pageId, entity.getStartDate());
                // A question counts as answered only with an end time. A reviewable answer is
                // marked for review. Otherwise it is marked correct only when results are shown
                // and the answer is correct, so review takes precedence.
                if (answersEntity != null && answersEntity.getEndTime() != null) {
                    navigation.setAnswered(true);
                    if (answersEntity.getReviewable() != null && answersEntity.getReviewable()) {
                        navigation.setReview(true);
                    } else if (entity.getShowRes() != null && entity.getShowRes() && answersEntity.getCorrect()) {
                        navigation.setCorrect(true);
                    }
                }
                navigations.add(navigation);
            }
        }

        if (Boolean.TRUE.equals(entity.getDeleted())) {
            return "cancelled";
        }
        if (entity.getStatus() == 0) {
            // With skipStartPage the state is started at once and reloaded through getStateTx, so
            // the checks below see the started state. Without it, the start page HTML is rendered
            // and flow continues to the same checks.
            if (entity.getSkipStartPage() != null && entity.getSkipStartPage()) {
                Optional<QuizStateEntity> stateOpt = quizService.getState(params.getUid(), params.getQid(), params.getRid());
                stateOpt.ifPresent(quizStateEntity -> quizService.startTest(quizStateEntity));

                entity = quizService.getStateTx(params.getUid(), params.getQid(), params.getAid(), params.getRid());
            } else {
                startPage = quizPageManager.getStartPage(entity, getAuthor(entity), params).left;
            }
        } else if (entity.getStatus() == 2) {
            // Status 2 shows the finish page with the score and returns before the overdue and
            // empty checks.
            feedbackPage = quizPageManager.getFinishPage(entity, getAuthor(entity), params).left;
            return SCORE_TEMPLATE;
        }
        if (isOverdue()) {
            return "overdue";
        }
        // With no questions left and no resubmit allowed, the state is removed and the empty view
        // is shown.
        if ((entity.getQuestions() == null || entity.getQuestions().isEmpty()) && (entity.getResubmit() == null || !entity.getResubmit())) {
            quizService.remove(entity);
            return EMPTY_TEMPLATE;
        }

        reviewCount = 0;
        // Counts the remaining questions whose stored body declares the "Free text" type, since
        // those await review. A question page that no longer exists is skipped.
        if (entity.getQuestions() != null && !entity.getQuestions().isEmpty()) {
            for (String pageId : entity.getQuestions().split(",")) {
                AbstractPage questionPage = pageManager.getAbstractPage(Long.valueOf(pageId));
                if (questionPage != null && questionPage.getBodyAsString().contains("<ac:parameter ac:name=\"type\">Free text</ac:parameter>")) {
                    reviewCount++;
                }
            }
        }
        return SUCCESS;
    }

    public QuizStateEntity getEntity() {
        return entity;
    }

    public Page getPage() throws Exception {
        return page;
    }

    public String getLocalizedRate() {
        return QuizSettingsNumberHelper.getLocalizedRate(entity.getCorrect(), entity.getTotal());
    }

    public String getTimeLimit() {
        return DurationHelper.formatDuration(entity.getTimeLimit());
    }

    /**
     * Gives empty text instead of null when the formatter returns null.
     */
    public String getDueDate() {
        return StringUtils.defaultString(dueDateHelper.formatDueDate(entity.getDueDate()));
    }

    /**
     * Because && binds tighter than ||, status 4 counts as overdue whatever the due date.
     */
    public boolean isOverdue() {
        return entity.getStatus() == 4 || entity.getDueDate() != null && DueDateHelper.isOverdue(entity.getDueDate());
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public @HtmlSafe String getFeedbackPage() {
        return feedbackPage;
    }

    public @HtmlSafe String getStartPage() {
        return startPage;
    }

    /**
     * Reads the quiz macro settings from a fresh load of the quiz page by the entity's quiz id.
     */
    public QuizParams getQuizParams() throws XhtmlException {
        return quizMacroManager.getQuizParams(pageManager.getPage(entity.getQuizId()));
    }

    public String getDescription() throws Exception {
        String wiki = getQuizParams().getDesc();
        return renderWikiToHtml(wiki);
    }

    public List<QuestionNavigation> getQuestions() {
        return navigations;
    }

    /**
     * True when the current thread's user has edit permission on the quiz page.
     */
    public boolean isQuizAdmin() {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, pageManager.getPage(entity.getQuizId()));
    }

    /**
     * True only when the view URL parameter is exactly admin.
     */
    public boolean isAdminPreview() {
        String preview = getUrlParam("view");
        return "admin".equals(preview);
    }

    public boolean isRetakeOnFail() {
        return quizService.isRetakeOnFail(entity);
    }

    public boolean canRetake() {
        return quizService.canRetake(entity);
    }

    /**
     * Uses the page field as render context, so doDefault must have set it.
     */
    public String renderWikiToHtml(String wiki) throws Exception {
        return wikiStyleRenderer.convertWikiToXHtml(getPage().toPageContext(), wiki);
    }

    public boolean isLatestAttempt() {
        return quizService.isLatestAttempt(entity);
    }

    /**
     * Encrypts mail params built from the state and the request's user key, then URL-encodes the
     * result for use in a query string.
     */
    public String getQSD() throws Exception {
        return GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(entity, getParam().getKey())));
    }

    public String getUserName() {
        return super.getUserName(entity);
    }

    public boolean isQuizInsideCourse() {
        return entity.getCourseId() != null;
    }
}
