/*
 * Shows one enrolled user's course. doDefault decrypts the link params, checks that the link's
 * user key resolves to its uid, loads the course page and the enrollment, and picks a result
 * template. It fills the page, enrollment wrapper and stats fields, which the view reads
 * afterwards through the getters. Most getters therefore need doDefault to have got past the
 * enrollment lookup. A start=start request begins the course unless the instance is read only.
 * canProceed walks the course tree looking for a failed quiz.
 */
package com.norvonex.confluence.quiz.action.course;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.base.Joiner;
import com.norvonex.confluence.quiz.action.DefaultAction;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.course.DefaultCourseModuleService;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.course.CourseParticipantStats;
import com.norvonex.confluence.quiz.entity.course.CourseTreeItem;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.utils.DueDateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class CourseAction extends DefaultAction {

    private CourseEnrollWrapper courseEnrollWrapper;
    private Page page;
    private CourseParticipantStats stats;

    // services
    private CourseStateEntityService courseStateEntityService;
    private PageManager pageManager;
    private CourseSettingsService courseSettingsService;
    private CourseReportHelper reportHelper;
    private QuizPageManager quizPageManager;
    private WikiStyleRenderer wikiStyleRenderer;
    private DueDateHelper dueDateHelper;
    private SoyTemplateRenderer soyRenderer;

    public void setCourseStateEntityService(CourseStateEntityService courseStateEntityService) {
        this.courseStateEntityService = courseStateEntityService;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setCourseSettingsService(CourseSettingsService courseSettingsService) {
        this.courseSettingsService = courseSettingsService;
    }

    public void setReportHelper(CourseReportHelper reportHelper) {
        this.reportHelper = reportHelper;
    }

    public void setQuizPageManager(QuizPageManager quizPageManager) {
        this.quizPageManager = quizPageManager;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setDueDateHelper(DueDateHelper dueDateHelper) {
        this.dueDateHelper = dueDateHelper;
    }

    public void setSoyRenderer(SoyTemplateRenderer soyRenderer) {
        this.soyRenderer = soyRenderer;
    }

    public String doDefault() throws Exception {
        MailParams params = getParam();
        // Returns ERROR when qsd is missing, or when the user id resolved from the link's key
        // differs from the uid carried in the link.
        if (params == null || userEntityService.getUserId(params.getKey()) != params.getUid()) {
            return ERROR;
        }
        // The link's qid serves as the page id of the course page.
        page = pageManager.getPage(getParam().getQid());
        if (page == null || page.isDeleted()) {
            return DELETED_TEMPLATE;
        }

        // If there is no wrapper for these user, course and record ids, the cancelled template is
        // shown.
        Optional<CourseEnrollWrapper> wrapperOpt = courseStateEntityService.getCourseEnrollWrapper(params.getUid(), params.getQid(), params.getRid());
        if (wrapperOpt.isPresent()) {
            courseEnrollWrapper = wrapperOpt.get();
        } else {
            return CANCELLED_TEMPLATE;
        }

        // Status 4 returns the overdue template before any start can happen.
        if (courseEnrollWrapper.getStatus() == 4) {
            return OVERDUE_TEMPLATE;
        }

        // Start the course unless in read only mode
        String[] startParam = getParams().get("start");
        if (startParam != null && "start".equals(startParam[0]) && !isReadOnlyMode()) {
            // When start returns a wrapper, it replaces the current one, so the checks below see
            // the status after the start. An empty result keeps the earlier wrapper.
            courseStateEntityService.start(params.getUid(), params.getQid(), params.getRid()).ifPresent(startedEntityOpt -> courseEnrollWrapper = startedEntityOpt);
        }

        // Stats are computed after any start, so they describe the updated enrollment.
        stats = reportHelper.getStat(courseEnrollWrapper);

        // Not started yet or view only mode shows the start page
        if (courseEnrollWrapper.getStatus() != 0 && (startParam == null || !"view".equals(startParam[0]))) {
            return SUCCESS;
        }
        return START_TEMPLATE;
    }

    public Page getPage() {
        return page;
    }

    public CourseSettings getSettings() {
        // getOrCreate means reading the settings creates them for the course if none exist yet.
        return courseSettingsService.getOrCreate(courseEnrollWrapper.getCourseId());
    }

    public CourseStateEntity getEntity() {
        return courseEnrollWrapper.getEntity();
    }

    public CourseParticipantStats getStats() {
        return stats;
    }

    public SoyTemplateRenderer getSoyRenderer() {
        return soyRenderer;
    }

    public String getDueDate() {
        // A null formatted due date becomes an empty string.
        return StringUtils.defaultString(dueDateHelper.formatDueDate(courseEnrollWrapper.getDueDate()));
    }

    public String getImageWithHtml(String imgTag) throws Exception {
        // Calls getParam again, so the qsd parameter must still be in the request. The link's qid
        // is passed together with the params.
        MailParams params = getParam();
        return quizPageManager.extractAttachments(imgTag, params, params.getQid());
    }

    public String getActiveModules() {
        // Joins the active module ids with commas. For example, modules 12 and 15 give "12,15",
        // and no modules give an empty string.
        List<Long> ids = new ArrayList<>();
        for (CourseModule module : courseEnrollWrapper.getCourseModules()) {
            ids.add(module.getModuleId());
        }

        return Joiner.on(',').join(ids);
    }

    public boolean canProceed() {
        // True only when no quiz module anywhere in the tree has state FAIL. Needs the stats set
        // by doDefault.
        return lookForFailedQuiz(stats.getCourseTree());
    }

    public String convertWikiToHtml(String text) {
        return wikiStyleRenderer.convertWikiToXHtml(new PageContext(page), text);
    }

    /**
     * Depth-first walk. Quiz items are leaves checked for FAIL, every other item is recursed into
     * through its children, and the first failure stops the walk. A quiz with a null state does
     * not count as failed.
     */
    private boolean lookForFailedQuiz(List<CourseTreeItem> items) {

        for (CourseTreeItem item : items) {
            if (item.getType() == DefaultCourseModuleService.QUIZ_MODULE.intValue()) {
                if (item.getQuizState() != null && item.getQuizState().equals(CourseTreeItem.QuizState.FAIL)) {
                    return false;
                }
            } else {
                if (!this.lookForFailedQuiz(item.getItems())) {
                    return false;
                }
            }
        }


        return true;
    }

}
