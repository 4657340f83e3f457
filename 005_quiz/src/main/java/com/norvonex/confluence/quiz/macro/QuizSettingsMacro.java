/*
 * Renders the settings panel for a quiz; only learning administrators see it, and everyone else
 * gets a restriction template. For administrators the XHTML execute reads the macro parameters one
 * by one. It resolves author keys into user entities, computes the current user's due date,
 * normalizes the time limit, turns string flags into booleans and renders the description from
 * wiki markup. It then resolves four linked pages (success, fail, review, start) and renders the
 * collected context through a Velocity template. The legacy wiki execute wraps its render context
 * in a DefaultConversionContext and delegates here.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.quiz.entity.UserRestEntity;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.DurationHelper;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QuizSettingsMacro extends BaseMacro implements Macro {

    /**
     * These parameter names are public constants; ATTEMPTS is also used as the template key for
     * the attempts value.
     */
    public static final String ATTEMPTS = "attempts";
    public static final String DUE_DATE = "due-date";
    public static final String DUE_DAYS = "due-days";
    public static final String ENROLLMENT_REMINDER = "enrollment-reminder";
    public static final String DUE_DATE_REMINDER = "duedate-reminder";
    public static final String QUIZ_SETTINGS = "quiz-settings";
    public static final String EMPTY_STRING = "";

    private ConfluencePermissionHelper confluencePermissionHelper;
    private UserAccessor userAccessor;
    private PageManager pageManager;
    private DueDateHelper dueDateHelper;
    private WikiStyleRenderer wikiStyleRenderer;
    private SoyTemplateRenderer soyTemplateRenderer;
    private CQPermissionHelper cqPermissionHelper;

    public QuizSettingsMacro(ConfluencePermissionHelper confluencePermissionHelper,
                             UserAccessor userAccessor,
                             PageManager pageManager,
                             DueDateHelper dueDateHelper,
                             WikiStyleRenderer wikiStyleRenderer,
                             SoyTemplateRenderer soyTemplateRenderer,
                             CQPermissionHelper cqPermissionHelper) {
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.dueDateHelper = dueDateHelper;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.cqPermissionHelper = cqPermissionHelper;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (!cqPermissionHelper.isLearningAdministrator()) {
            return VelocityUtils.getRenderedTemplate("/vm/messages/learning-admin-restriction.vm", velocityContext);
        }

        // Authors arrive as a comma-separated list of user keys. A missing parameter becomes an
        // empty string, which split turns into one empty element that the loop skips. For "k1,,k2"
        // the empty middle entry is skipped and two authors are built in order.
        String[] keys = StringUtils.defaultString(params.get("authors")).split(",");
        List<UserRestEntity> authors = new ArrayList<>();
        for (String key : keys) {
            if (!key.isEmpty()) {
                // Each key is resolved to a user, then to its name, full name and profile picture
                // download path. The user is not null-checked, so every listed key must belong to
                // an existing user.
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
                authors.add(new UserRestEntity(key, user.getName(), user.getFullName(), userAccessor.getUserProfilePicture(user).getDownloadPath()));
            }
        }

        // The due-date parameter is defaulted to empty before it goes to the helper with an empty
        // second argument. The returned value is formatted for display below.
        Long dueDate = dueDateHelper.getCurrentUserDueDate(StringUtils.defaultString(params.get(DUE_DATE)), EMPTY_STRING);

        String userDueDate = dueDateHelper.formatDueDate(dueDate);

        // The helper parses the time limit. The context gets that value divided by 1000 with
        // integer truncation (90500 gives 90), while the formatter receives the undivided value.
        int timeLimit = QuizSettingsNumberHelper.getTimeLimit(params.get("timelimit"));

        velocityContext.put("authors", authors);

        // Text parameters are defaulted to empty and trimmed, so a missing or blank value reaches
        // the template as an empty string rather than null.
        velocityContext.put("count", StringUtils.defaultString(params.get("count")).trim());
        velocityContext.put("target", StringUtils.defaultString(params.get("target")).trim());
        velocityContext.put("timelimit", timeLimit / 1000);
        velocityContext.put("timelimitString", DurationHelper.formatDuration(timeLimit));
        velocityContext.put(ATTEMPTS, StringUtils.defaultString(params.get(ATTEMPTS)).trim());
        // Boolean.valueOf gives true only for "true" in any case; null, "yes" or "1" all give
        // false. Every flag built this way is therefore off unless set explicitly to true.
        velocityContext.put("retakeOnFail", Boolean.valueOf(params.get("retake-on-fail")));
        velocityContext.put("dueDate", StringUtils.defaultString(params.get(DUE_DATE)).trim());
        velocityContext.put("userDueDate", StringUtils.defaultString(userDueDate).trim());
        velocityContext.put("dueDays", StringUtils.defaultString(params.get(DUE_DAYS)).trim());

        velocityContext.put("showRes", Boolean.valueOf(params.get("show-res")));
        velocityContext.put("showFeedback", Boolean.valueOf(params.get("show-feedback")));
        velocityContext.put("showAnswers", Boolean.valueOf(params.get("show-answers")));

        velocityContext.put("skip", Boolean.valueOf(params.get("skip")));
        velocityContext.put("resubmit", Boolean.valueOf(params.get("resubmit")));
        // Questions are shuffled unless the parameter is explicitly set
        velocityContext.put("random", (params.get("random") == null) || Boolean.valueOf(params.get("random")));
        velocityContext.put("anonymous", Boolean.valueOf(params.get("anonymous")));
        velocityContext.put("disableUserNotification", Boolean.valueOf(params.get("disable-user-notification")));
        velocityContext.put("disableTakeNotification", Boolean.valueOf(params.get("disable-take-notification")));

        velocityContext.put("anonymousConfirmation", Boolean.valueOf(params.get("anonymous-confirmation")));
        velocityContext.put("skipStartPage", Boolean.valueOf(params.get("skip-start-page")));

        // Both context reads below require a non-null ConversionContext; the legacy execute path
        // wraps its render context in one.
        velocityContext.put("isEmail", "email".equals(conversionContext.getOutputDeviceType()));

        // Editability is checked against the page entity, unlike the report macro, which passes
        // the whole context.
        velocityContext.put("isEditable", confluencePermissionHelper.canEdit(conversionContext.getEntity()));

        velocityContext.put("enrollmentReminder", StringUtils.defaultString(params.get(ENROLLMENT_REMINDER)).trim());
        velocityContext.put("duedateReminder", StringUtils.defaultString(params.get(DUE_DATE_REMINDER)).trim());

        velocityContext.put("soyRenderer", soyTemplateRenderer);

        // Both the raw description and its XHTML conversion are exposed. The conversion uses the
        // entity's page context, so the context's entity must be non-null.
        String desc = StringUtils.defaultString(params.get("desc"));
        velocityContext.put("desc", desc);
        velocityContext.put("descHtml", wikiStyleRenderer.convertWikiToXHtml(conversionContext.getEntity().toPageContext(), desc));

        // Each call fills a title and id pair for one linked page, and all four pairs are set even
        // when their parameters are absent.
        setPage(velocityContext, params, "success");
        setPage(velocityContext, params, "fail");
        setPage(velocityContext, params, "review");
        setPage(velocityContext, params, "start");

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/quiz-settings.vm", velocityContext);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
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
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        try {
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    /**
     * Resolves one linked page from the prefix-page-id and prefix-page parameters and stores the
     * result as prefixPage and prefixPageId. For prefix "fail" it reads "fail-page-id" and writes
     * "failPageId". A stored id wins, and the page's current display title replaces the saved
     * title; with no id, the saved title is kept as is.
     */
    private void setPage(Map<String, Object> velocityContext, Map<String, String> params, String pagePrefix) {
        String pageId = StringUtils.defaultString(params.get(pagePrefix + "-page-id"));
        String pageTitle = StringUtils.defaultString(params.get(pagePrefix + "-page"));

        if (!pageId.isEmpty()) {
            // The id must be numeric: Long.valueOf throws NumberFormatException otherwise, and
            // that propagates out of execute.
            AbstractPage page = pageManager.getAbstractPage(Long.valueOf(pageId));
            if (page != null && !page.isDeleted()) {
                pageTitle = page.getDisplayTitle();
            } else {
                pageId = EMPTY_STRING;
                pageTitle = EMPTY_STRING;
            }
        }

        velocityContext.put(pagePrefix + "Page", pageTitle);
        velocityContext.put(pagePrefix + "PageId", pageId);
    }
}
