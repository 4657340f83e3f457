/*
 * Serves the REST endpoints behind a quiz feature built on Confluence pages: editing quiz
 * settings, enrolling participants, running an attempt (start, restart, answer, skip, finish),
 * reviewing answers, granting attempts, changing due dates, sending reminders, searching content
 * and exporting an answers report as CSV. Participant endpoints take a URL-encoded encrypted token
 * in the "param" field. getParams turns that token into MailParams with quiz, user, author, key
 * and record ids, cqPermissionHelper checks it, and quizService changes the stored state. takeQuiz
 * and restartTest issue these tokens; startTest, saveAnswer, skip and finishTest consume them.
 * Editor endpoints check page permissions through confluencePermissionHelper before delegating,
 * and the current user is always read from AuthenticatedUserThreadLocal.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.search.page.Pager;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.ao.service.quiz.ReminderService;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.EnrollResult;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.QuizReminderMessages;
import com.norvonex.confluence.quiz.entity.SearchResult;
import com.norvonex.confluence.quiz.entity.SingleValueResponse;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.UserRestEntity;
import com.norvonex.confluence.quiz.entity.UserWithAttempts;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.Result;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnswersReport;
import com.norvonex.confluence.quiz.mail.MailSender;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.ParticipantsHelper;
import com.norvonex.confluence.quiz.manager.QuizAnswersHelper;
import com.norvonex.confluence.quiz.manager.QuizHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.ReminderController;
import com.norvonex.confluence.quiz.manager.UpdateMacroManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.CSVHelper;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.TRUE;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.NOT_MODIFIED;
import static javax.ws.rs.core.Response.Status.PRECONDITION_FAILED;
import static javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;
import static org.apache.commons.lang3.StringUtils.defaultString;

/**
 * Because of the class-level annotation, any endpoint here can be reached without logging in, so
 * each method's own body makes whatever user, token or page check it needs.
 */
@AnonymousAllowed
@Path("service")
public class QuizRest {
    /**
     * Used only by the two notification helpers at the end of the class, to record mail failures
     * without failing the request.
     */
    private static final Logger log = LoggerFactory.getLogger(QuizRest.class);
    /**
     * The collaborators below are set once by the constructor and are not reassigned anywhere in
     * this class.
     */
    private QuizService quizService;
    private UserEntityService userEntityService;
    private UserAccessor userAccessor;
    private ParticipantsHelper participantsHelper;
    private PageManager pageManager;
    private QuizMacroManager quizMacroManager;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private MailSender mailSender;
    private LicenseManager licenseManager;
    private MailServerManager mailServerManager;
    private UpdateMacroManager updateMacroManager;
    private CQPermissionHelper cqPermissionHelper;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private DueDateHelper dueDateHelper;
    private QuizHelper quizHelper;
    private QuizAnswersHelper quizAnswersHelper;
    private I18nResolver i18n;
    private ReminderController reminderController;
    private SettingsManager settingsManager;
    private ReminderService reminderService;

    /**
     * Constructor injection: every dependency is passed in and stored in the field of the same
     * name.
     */
    public QuizRest(QuizService quizService, UserEntityService userEntityService,
                    UserAccessor userAccessor, ParticipantsHelper participantsHelper, PageManager pageManager,
                    QuizMacroManager quizMacroManager, ConfluenceContentSearcher confluenceContentSearcher,
                    MailSender mailSender, LicenseManager licenseManager, MailServerManager mailServerManager,
                    UpdateMacroManager updateMacroManager, CQPermissionHelper cqPermissionHelper,
                    ConfluencePermissionHelper confluencePermissionHelper, DueDateHelper dueDateHelper,
                    QuizHelper quizHelper, QuizAnswersHelper quizAnswersHelper, I18nResolver i18n,
                    ReminderController reminderController, SettingsManager settingsManager, ReminderService reminderService) {
        this.quizService = quizService;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
        this.participantsHelper = participantsHelper;
        this.pageManager = pageManager;
        this.quizMacroManager = quizMacroManager;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.mailSender = mailSender;
        this.licenseManager = licenseManager;
        this.mailServerManager = mailServerManager;
        this.updateMacroManager = updateMacroManager;
        this.cqPermissionHelper = cqPermissionHelper;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.dueDateHelper = dueDateHelper;
        this.quizHelper = quizHelper;
        this.quizAnswersHelper = quizAnswersHelper;
        this.i18n = i18n;
        this.reminderController = reminderController;
        this.settingsManager = settingsManager;
        this.reminderService = reminderService;
    }

    /**
     * Returns a bare JSON boolean saying whether a default SMTP mail server is defined; no user or
     * permission check is made.
     */
    @GET
    @Path("mail-server")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response isMailServer() {
        return Response.ok(mailServerManager.isDefaultSMTPMailServerDefined()).build();
    }

    @POST
    @Path("settings")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSettings(@FormParam("pageId") Long pageId, @FormParam("type") String type,
                                   @FormParam("value") String value, @FormParam("updateEnrolled") Boolean updateEnrolled) throws Exception {
        // A settings change needs edit permission on the quiz page; without it the macro is left
        // untouched and 403 is returned.
        Page page = pageManager.getPage(pageId);
        if (!confluencePermissionHelper.canEdit(page)) {
            return Response.status(FORBIDDEN).build();
        }
        // Each request changes exactly one macro parameter, so the map holds one entry whose key
        // is the raw "type" value.
        Map<String, String> params = new HashMap<>(1);
        params.put(type, value);
        updateMacroManager.updateParams(pageId, "quiz-settings", params);
        // A null updateEnrolled counts as false, in which case only the macro parameter changes
        // and existing records keep their old values.
        if (updateEnrolled != null && updateEnrolled) {
            if ("attempts".equals(type)) {
                // The attempts string is parsed by the helper, and each state changed by
                // updateAttempts comes back mapped to the number used in its notification;
                // wrapping each key in a one-element list lets every record be mailed with its own
                // number.
                int attempts = QuizSettingsNumberHelper.getAttempts(value);
                for (Map.Entry<QuizStateEntity, Integer> updatedEntity : quizService.updateAttempts(pageId, attempts).entrySet()) {
                    sendAttemptsAdded(Lists.newArrayList(updatedEntity.getKey()), page, updatedEntity.getValue());
                }
            } else if ("due-date".equals(type) || "due-days".equals(type)) {
                // Exactly one of the two due values carries the new setting and the other is
                // empty; for example type "due-days" with value "7" gives dueDate "" and dueDays
                // "7", and defaultString turns a null value into "".
                String dueDate = "due-date".equals(type)
                        ? defaultString(value) : "";
                String dueDays = "due-days".equals(type)
                        ? defaultString(value) : "";
                // Records whose due date changed are then mailed by sendDueDateUpdated, which
                // skips records in status 2.
                sendDueDateUpdated(quizService.updateDueDate(pageId, dueDate, dueDays), page);
            } else if ("enrollment-reminder".equals(type)) {
                // An empty value clears the reminder by passing null; non-numeric text makes
                // Integer.valueOf throw NumberFormatException, which leaves the request after the
                // macro was already updated.
                Integer daysAfterEnrollment = "".equals(value) ? null : Integer.valueOf(value);
                reminderService.updateQuizDAEReminders(pageId, daysAfterEnrollment);
            } else if ("duedate-reminder".equals(type)) {
                // Same empty-means-null rule as the enrollment reminder, here for the
                // days-before-due-date reminder.
                Integer daysBeforeDueDate = "".equals(value) ? null : Integer.valueOf(value);
                reminderService.updateQuizDueDateReminders(pageId, daysBeforeDueDate);
            }
        }
        return Response.ok().build();
    }

    @GET
    @Path("settings/reminder-messages")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReminderMessages(@QueryParam("pageId") Long pageId) throws XhtmlException {
        // A missing, deleted or unviewable page all answer 403 rather than 404, so the caller
        // cannot tell these cases apart.
        Page page = pageManager.getPage(pageId);
        if (page == null || page.isDeleted() || !confluencePermissionHelper.canView(page)) {
            return Response.status(FORBIDDEN).build();
        }
        QuizParams quizParams = quizMacroManager.getQuizParams(page);
        // Only the two reminder texts are read from the quiz macro parameters and returned as one
        // JSON object.
        return Response.ok(new QuizReminderMessages(quizParams.getEnrollmentReminderMsg(), quizParams.getDueDateReminderMsg())).build();
    }

    @POST
    @Path("test")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTest(@FormParam("pageId") Long pageId, @FormParam("text") String text,
                            @FormParam("count") String questionsCount, @FormParam("target") String answersTarget,
                            @FormParam("timelimit") String timeLimit, @FormParam("attempts") String attempts,
                            @FormParam("showRes") String showResult, @FormParam("showFeedback") String showFeedback,
                            @FormParam("random") String randomize, @FormParam("skip") String skip,
                            @FormParam("resubmit") String resubmit,
                            @FormParam("users") List<String> users, @FormParam("groups") List<String> groups,
                            @FormParam("emails") List<String> emails) throws Exception {
        // The caller becomes the author of the new enrollments and is also the user whose
        // visibility decides which questions are found.
        ConfluenceUser author = AuthenticatedUserThreadLocal.get();
        Page page = pageManager.getPage(pageId);
        // Enrollment needs both view permission on the quiz page and an active license; either
        // failing gives 403.
        if (!confluencePermissionHelper.canView(page) || !licenseManager.isActive()) {
            return Response.status(FORBIDDEN).build();
        }

        // Users, groups and email addresses are merged into one set of participants, so a person
        // named twice is handled once.
        Set<ConfluenceUser> participants = participantsHelper.getParticipants(users, groups, emails);
        // The parameters start from the page's quiz macro and are then overridden by the form
        // values, so these values apply to this enrollment run.
        QuizParams params = quizMacroManager.getQuizParams(page);
        params.setCount(questionsCount);
        params.setTarget(answersTarget);
        params.setTimeLimit(timeLimit);
        params.setAttempts(attempts);
        params.setShowRes(showResult);
        params.setShowFeedback(showFeedback);
        params.setSkip(skip);
        params.setResubmit(resubmit);
        params.setRandom(randomize);
        params.setDesc(text);
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(page.getId(), author)
                .getQuestions();
        List<UserWithAttempts> userRestEntities = new ArrayList<>();
        List<ConfluenceUser> participantsToEnroll = new ArrayList<>();
        // Enrolled participants are detected through their internal integer ids, which is why each
        // participant key is mapped through userEntityService before the contains check.
        Set<Integer> enrolledUserIds = quizService.getQuizActualEnrolledUserIds(pageId);
        for (ConfluenceUser participant: participants) {
            if (enrolledUserIds.contains(userEntityService.getUserId(participant.getKey().getStringValue()))) {
                // Relies on at least one actual state existing for an enrolled user, and reports
                // the attempt figures of the first one.
                QuizStateEntity entity = quizService.getUserActualStates(participant.getKey().getStringValue(), pageId).get(0);
                // A participant without a user name is reported with its key in all three name
                // fields and the marker "email" in place of the empty one.
                if (participant.getName() != null) {
                    userRestEntities.add(new UserWithAttempts(participant.getKey().getStringValue(), participant.getName(),
                            participant.getFullName(), "", entity.getAttempts(), entity.getAttemptsCount()));
                } else {
                    userRestEntities.add(new UserWithAttempts(participant.getKey().getStringValue(), participant.getKey().getStringValue(),
                            participant.getKey().getStringValue(), "email", entity.getAttempts(), entity.getAttemptsCount()));
                }
            } else {
                // Only participants not yet enrolled are passed to enroll, so repeating a request
                // does not create duplicate records for them.
                participantsToEnroll.add(participant);
            }
        }
        quizHelper.enroll(params, results, participantsToEnroll, page, author);

        // For example, with 5 participants of whom 2 are already enrolled, the result carries the
        // count 3 plus the two existing entries with their attempt data.
        return Response.ok(new EnrollResult(participantsToEnroll.size(), userRestEntities)).build();
    }

    @GET
    @Path("email")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMails(@QueryParam("max-results") Integer limit, @QueryParam("query") String query) {
        // Only a logged-in caller may list email addresses; the query and the possibly null limit
        // go to the service unchanged.
        if (AuthenticatedUserThreadLocal.get() == null) {
            return Response.status(FORBIDDEN).build();
        }

        return Response.ok(userEntityService.getEmails(query, limit)).build();
    }

    @POST
    @Path("test/start")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response startTest(@FormParam("param") String param) throws Exception {
        // The token is URL-decoded and decrypted; a token that cannot be decrypted throws out of
        // the method rather than producing a status response.
        MailParams params = getParams(param);

        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return Response.status(FORBIDDEN).build();
        }
        Optional<QuizStateEntity> quizStateEntityOpt = quizService.getState(params.getUid(), params.getQid(), params.getRid());
        // A missing record and a soft-deleted one give the same "ENROLL_NOT_FOUND" answer with
        // status 200; TRUE.equals treats a null deleted flag as not deleted.
        if (!quizStateEntityOpt.isPresent() || TRUE.equals(quizStateEntityOpt.get().getDeleted())) {
            return Response.ok(new SingleValueResponse("ENROLL_NOT_FOUND")).build();
        }

        // The service decides whether the attempt actually starts, and the outcome is reported as
        // "STARTED" or "NOT_STARTED".
        boolean isStarted = quizService.startTest(quizStateEntityOpt.get());
        return Response.ok(new SingleValueResponse(isStarted ? "STARTED" : "NOT_STARTED")).build();
    }

    @POST
    @Path("test/restart")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartTest(@FormParam("param") String param) throws Exception {
        MailParams params = getParams(param);
        Page page = pageManager.getPage(params.getQid());
        QuizParams quizParams = quizMacroManager.getQuizParams(page);

        // The token holds only the internal author id, so it is mapped to a stored user entity,
        // then to its key and finally to the Confluence user.
        ConfluenceUser author = userAccessor.getUserByKey(new UserKey(userEntityService.getUser(params.getAid()).getKey()));
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(page.getId(), author)
                .getQuestions();

        // The question set for the new attempt is drawn from the quiz parameters and the questions
        // the author can see.
        List<Long> questions = quizHelper.getQuestionsSet(quizParams, results);
        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return Response.status(FORBIDDEN).build();
        }
        Optional<QuizStateEntity> previousAttemptOpt = quizService.getState(params.getUid(), params.getQid(), params.getRid());
        if (!previousAttemptOpt.isPresent() || TRUE.equals(previousAttemptOpt.get().getDeleted())) {
            return Response.ok(new SingleValueResponse("ENROLL_NOT_FOUND")).build();
        }

        // The previous attempt is passed along so the service can base the new attempt on it; an
        // empty result means no restart took place.
        Optional<QuizStateEntity> entityOpt = quizService.restartTest(params.getUid(), params.getQid(), params.getAid(),
                questions, previousAttemptOpt.get(), quizParams);

        if (entityOpt.isPresent()) {
            QuizStateEntity entity = entityOpt.get();
            // The session id falls back to the record's own ID when none is set; for example a
            // null session id and ID 42 give 42.
            Integer sessionId = entity.getSessionId() != null ? entity.getSessionId() : entity.getID();
            // The new token keeps the quiz, user, author and key from the old one and puts the
            // session id in the record position, URL-encoded so it can be sent back as "param".
            return Response.ok(new SingleValueResponse(GeneralUtil.urlEncode(QuizEncrypter
                    .encrypt(new MailParams(params.getQid(), params.getUid(), params.getAid(), params.getKey(), sessionId)))))
                    .build();
        } else {
            return Response.ok(new SingleValueResponse("QUIZ_ENROLL_NOT_RESTARTED")).build();
        }
    }

    @POST
    @Path("answer")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveAnswer(@FormParam("param") String param,
                               @FormParam("pid") Long pid, @FormParam("attempt") Long attempt,
                               @FormParam("started") Long started, @FormParam("answers") List<String> answers,
                               @FormParam("isAutoCheckedFreeText") Boolean isAutoCheckedFreeText) throws Exception {
        MailParams params = getParams(param);
        // A rejected token gives a plain 500 here rather than the 403 used by startTest.
        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return Response.serverError().build();
        }
        // The record is first passed through finishTestTx with giveUp false, and the returned
        // state decides the path before any answer is stored.
        QuizStateEntity entity = quizService.finishTestTx(params.getUid(), params.getQid(), params.getAid(),
                params.getRid(), false);
        if (entity == null || TRUE.equals(entity.getDeleted())) {
            return Response.ok(new Result("ENROLL_NOT_FOUND")).build();
        }
        // For a record in status 2 the answer is not saved: the stored score and answers are
        // returned, together with a flag that is true while the review count is above zero.
        if (entity.getStatus() == 2) {
            return Response.ok(new Result(entity.getCorrect(), false, false,
                    entity.getReview() != null && entity.getReview() > 0, false, entity.getAnswers())).build();
        }

        MutablePair<QuizStateEntity, QuizAnswersEntity> entityPair = quizService.saveAnswer(params.getUid(), params.getQid(),
                params.getAid(), pid, attempt, answers, params.getRid(), started, isAutoCheckedFreeText);

        // A null pair from saveAnswer means nothing was stored, reported as 304 with no body.
        if (entityPair == null) {
            return Response.status(NOT_MODIFIED).build();
        }

        // The state returned by the save replaces the one from finishTestTx, so the result
        // reflects this answer.
        entity = entityPair.getLeft();
        // Called after every stored answer; the helper itself receives the updated state and
        // decides what to send.
        quizHelper.notifyOnCompletion(entity);
        boolean showFeedback = TRUE.equals(entity.getShowFeedback());
        // The score is sent only for status 2, otherwise -1, and the answer's correctness only
        // when showRes is on; for example, with showRes off the second and third flags are both
        // false whatever the answer was.
        return Response.ok(new Result(entity.getStatus() == 2 ? entity.getCorrect() : -1,
                entity.getShowRes(), entity.getShowRes() && TRUE.equals(entityPair.getRight().getCorrect()),
                TRUE.equals(entityPair.getRight().getReviewable()), showFeedback, entity.getAnswers())).build();
    }

    @POST
    @Path("skip")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response skip(@FormParam("param") String param,
                                @FormParam("pid") Long pid, @FormParam("nextId") Long nextId,
                                @FormParam("attempt") Long attempt) throws Exception {
        // Same token and authorization handling as saveAnswer, including the 500 on rejection.
        MailParams params = getParams(param);
        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return Response.serverError().build();
        }

        // The skipped question and the id of the one to show next are stored together; the
        // response carries no body.
        quizService.skipQuestion(params.getUid(), params.getQid(), params.getAid(), pid, attempt, params.getRid(), nextId);

        return Response.ok().build();
    }

    @POST
    @Path("finish")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response finishTest(@FormParam("param") String param, @FormParam("giveUp") Boolean giveUp) throws Exception {
        MailParams params = getParams(param);
        if (!cqPermissionHelper.isUserAuthorized(params)) {
            return Response.serverError().build();
        }
        // The giveUp flag is passed on unchanged, and may be null when the form field is absent.
        QuizStateEntity quizStateEntity = quizService.finishTestTx(params.getUid(), params.getQid(), params.getAid(),
                params.getRid(), giveUp);
        if (quizStateEntity == null || TRUE.equals(quizStateEntity.getDeleted())) {
            return Response.ok(new SingleValueResponse("ENROLL_NOT_FOUND")).build();
        }
        return Response.ok(new SingleValueResponse("FINISHED")).build();
    }

    @POST
    @Path("answers/remove")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAnswers(@FormParam("pageId") Long pageId, @FormParam("ids") List<Integer> ids) {
        // With a pageId, an editor of that quiz deletes the given records; without one, the ids
        // are deleted from the caller's own records.
        if (pageId != null) {
            Page page = pageManager.getPage(pageId);
            if (page == null || page.isDeleted() || !confluencePermissionHelper.canEdit(page)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            quizService.delete(pageId, ids);
        } else {
            // This branch relies on a logged-in caller, since the user key comes from the
            // thread-local user.
            quizService.deleteByUser(AuthenticatedUserThreadLocal.get().getKey().getStringValue(), ids);
        }
        return Response.ok().build();
    }

    @GET
    @Path("search/quizzes")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchQuizzes(@QueryParam("title") String title, @QueryParam("limit") Integer limit,
                                  @QueryParam("restrictedIds") List<Long> restrictedIds) {
        // A missing limit defaults to 10; restrictedIds is passed to the searcher unchanged.
        List<AbstractPage> results = confluenceContentSearcher.findQuizzes(title, limit == null ? 10 : limit,
                restrictedIds);
        return Response.ok(convertToSearchResults(results)).build();
    }

    /**
     * Marked as allowed in read-only mode, so question search keeps working there even though it
     * is a POST.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("search/questions")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchQuestions(@FormParam("title") String title, @FormParam("restrictedIds") List<Long> restrictedIds) {
        // The number of question results is fixed at 6 for this endpoint.
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(title, 6,
                restrictedIds);

        return Response.ok(convertToSearchResults(results)).build();
    }

    @GET
    @Path("search/pages")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchPages(@QueryParam("title") String title, @QueryParam("limit") Integer limit,
                                @QueryParam("restrictedIds") List<Long> restrictedIds) {
        // Same limit default of 10 as searchQuizzes, but for plain pages.
        List<AbstractPage> results = confluenceContentSearcher.findPages(title, limit == null ? 10 : limit, restrictedIds);
        return Response.ok(convertToSearchResults(results)).build();
    }

    @GET
    @Path("get/questions")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getQuestions(@QueryParam("id") Long id) {
        // Lists the questions of one quiz page as the current user sees them, reduced to id and
        // title pairs.
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(id,
                AuthenticatedUserThreadLocal.get()).getQuestions();
        return Response.ok(convertToSearchResults(results)).build();
    }

    @GET
    @Path("take/quiz")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response takeQuiz(@QueryParam("pageId") Long pageId, @QueryParam("author") String authorKey,
                             @QueryParam("mail") String mail, @QueryParam("name") String name) throws Exception {

        // An inactive license answers 412 before any page lookup.
        if (!licenseManager.isActive()) {
            return Response.status(PRECONDITION_FAILED).build();
        }

        Page page = pageManager.getPage(pageId);
        if (page == null || page.isDeleted() || !confluencePermissionHelper.canView(page)) {
            return Response.status(FORBIDDEN).build();
        }
        // The author comes from the query string and is used both for the token and to look up the
        // quiz questions.
        ConfluenceUser author = userAccessor.getUserByKey(new UserKey(authorKey));
        QuizParams params = quizMacroManager.getQuizParams(page);

        // An overdue quiz answers 200 with the JSON string "overdue" rather than an error status.
        if (params.getDueDate() != null && DueDateHelper.isOverdue(params.getDueDate())) {
            return Response.ok("\"overdue\"").build();
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The key defaults to the supplied mail, so a guest without a matching account is stored
        // under their email address.
        String userKey = mail;

        // A logged-in caller's own key and email override the mail parameter.
        if (user != null) {
            userKey = user.getKey().getStringValue();
            mail = user.getEmail();
        } else if (!mail.isEmpty() && !name.isEmpty()) {
            // A guest whose email matches an existing account is stored under the key of the first
            // matching user.
            Pager pager = userAccessor.getUsersByEmail(mail).pager();
            if (!pager.isEmpty()) {
                pager.getCurrentPage().get(0);
                ConfluenceUser student = userAccessor.getUserByName(((User) pager.getCurrentPage().get(0)).getName());
                userKey = student.getKey().getStringValue();
            }
        } else if (params.isAnonymous()) {
            // The synthetic key counts up from the number of stored users; for example with 41
            // users the new one becomes "Participant 42".
            userKey = "Participant " + (userEntityService.getUsersCount() + 1);
        } else {
            return Response.status(FORBIDDEN).build();
        }
        // Maps the key, together with the given name, to the internal integer id carried in
        // tokens.
        int userId = userEntityService.getUserId(userKey, name);
        int authorId = userEntityService.getUserId(author.getKey().getStringValue());

        // Existing records for this user and quiz are reused before any new record is created.
        List<QuizStateEntity> entities = quizService.getUserActualStates(userKey, pageId);
        if (entities.size() > 0) {
            for (QuizStateEntity entity : entities) {
                // check status
                if (Status.isActive(entity) || (entity.getAttempts() != null && entity.getAttempts() > 0)) {
                    Integer sessionId = entity.getSessionId() == null ? entity.getID() : entity.getSessionId();
                    // A guest who gave an address gets the link by mail and an empty 200, and the
                    // token never appears in the response.
                    if (!mail.isEmpty() && user == null) {
                        String formattedDueDate = dueDateHelper.formatDueDate(entity.getDueDate());
                        mailSender.send(mail, userKey, page, userId, author, authorId, params.getDesc(), sessionId, true, formattedDueDate);
                        return Response.ok().build();
                    }
                    // Otherwise the link to the quiz view is returned directly, with the encrypted
                    // token as its "qsd" parameter.
                    return Response.ok("{\"url\": \"/quiz/test/view.action?qsd="
                            + GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(page.getId(),
                            userId, authorId, userKey, sessionId))) + "\"}").build();
                }
            }
            // Records exist but none is usable, so the caller is told "no-attempts" and no new
            // record is made.
            return Response.ok("\"no-attempts\"").build();
        }
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(page.getId(), author)
                .getQuestions();
        // With no record yet, a new one is created over the author's visible questions, and its id
        // goes into the token.
        Integer recordId = quizHelper.createQuizRecord(params, results, user, userKey, mail, name, page, author, true);
        boolean anonymousEmailConfirmation = (params.isAnonymousConfirmation() || params.isAnonymous());
        // A guest on a quiz that neither is anonymous nor asks for confirmation gets an empty 200
        // and no link in the response.
        if (!anonymousEmailConfirmation && user == null) {
            return Response.ok().build();
        } else {
            return Response.ok("{\"url\": \"/quiz/test/view.action?qsd="
                    + GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(page.getId(),
                    userId, authorId, userKey, recordId))) + "\"}").build();
        }
    }

    @POST
    @Path("answer/review")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reviewAnswer(@FormParam("correct") Boolean correct, @FormParam("stateId") Integer stateId,
                                 @FormParam("qid") Long qid, @FormParam("uid") Integer uid, @FormParam("attempt") Long attempt,
                                 @FormParam("pageId") Long pageId) throws Exception {
        // Reviewing needs edit permission on the quiz page identified by qid.
        if (!confluencePermissionHelper.canEdit(pageManager.getPage(qid))) {
            return Response.status(FORBIDDEN).build();
        }
        ConfluenceUser reviewer = AuthenticatedUserThreadLocal.get();
        // The review count before this review is captured so the mails can include it alongside
        // the updated state.
        int prevReview = quizService.getStateTx(stateId).getReview();
        QuizStateEntity entity = quizService.reviewAnswer(uid, qid, pageId, attempt, correct, stateId, reviewer.getKey().getStringValue());
        // Mails go out only when this review brings the count to zero on a record in status 2.
        if (entity != null && entity.getReview() == 0 && entity.getStatus() == 2) {
            UserEntity user = userEntityService.getUser(uid);
            String userKey = user.getKey();
            ConfluenceUser student = null;
            String email;
            // For an external user the stored key is used as the mail address, as takeQuiz stores
            // guests under their address.
            if (user.getExternal()) {
                email = user.getKey();
            } else {
                student = userAccessor.getUserByKey(new UserKey(userKey));
                email = student.getEmail();
            }
            Page page = pageManager.getPage(qid);
            // The course page is looked up only when the record has a course id, otherwise null is
            // passed to the mails.
            Page coursePage = entity.getCourseId() != null ? pageManager.getPage(entity.getCourseId()) : null;
            QuizParams params = quizMacroManager.getQuizParams(page);
            // The participant is mailed unless user notifications are disabled in the quiz
            // parameters.
            if (!params.isDisableUserNotification()) {
                mailSender.sendReviewed(email, userKey, page, reviewer, entity, prevReview, coursePage, params);
            }
            List<String> keys = params.getAuthorsKeys();
            // The reviewer is removed from the author list so every other author is told of the
            // review but the reviewer is not.
            keys.remove(reviewer.getKey().getStringValue());
            for (String key : keys) {
                ConfluenceUser author = userAccessor.getUserByKey(new UserKey(key));
                // External participants are named by their address, others by their full name.
                mailSender.sendReviewedAuthors(student == null ? email : student.getFullName(), reviewer, author, page,
                        entity, prevReview, coursePage);
            }
        }
        return Response.ok().build();
    }

    @GET
    @Path("users/get")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsers(@QueryParam("keys") List<String> keys) {
        List<UserRestEntity> entities = new ArrayList<>();
        // Results keep the order of the requested keys, each with name, full name and profile
        // picture path.
        for (String key : keys) {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
            entities.add(new UserRestEntity(key, user.getName(), user.getFullName(), userAccessor.getUserProfilePicture(user).getDownloadPath()));
        }
        return Response.ok(entities).build();
    }

    @GET
    @Path("current-user-key")
    @XsrfProtectionExcluded
    @Produces(MediaType.TEXT_PLAIN)
    public Response getCurrentUserKey() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Answers an empty string for an anonymous caller instead of an error.
        return Response.ok(user == null ? "" : user.getKey().getStringValue()).build();
    }

    @POST
    @Path("remove-imports")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeImports(@FormParam("ids") List<Long> ids) {
        // Pages the caller may not remove are skipped silently, and the response is 200 either
        // way.
        for (Long id : ids) {
            Page page = pageManager.getPage(id);
            if (confluencePermissionHelper.canRemove(page)) {
                pageManager.removeContentEntity(page);
            }
        }
        return Response.ok().build();
    }

    @POST
    @Path("users/add-attempts")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addUsersAttempts(@FormParam("keys") List<String> keys, @FormParam("attempts") Integer attempts,
                                     @FormParam("quizId") Long quizId) {
        Page page = pageManager.getPage(quizId);
        // Without edit permission nothing changes, yet 200 is still returned; notifications use
        // the requested number rather than a per-record one.
        if (confluencePermissionHelper.canEdit(page)) {
            sendAttemptsAdded(quizService.addUsersAttempts(quizId, attempts, keys), page, attempts);
        }

        return Response.ok().build();
    }

    @POST
    @Path("records/add-attempts")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addRecordsAttempts(@FormParam("ids") List<Integer> ids, @FormParam("attempts") Integer attempts,
                                       @FormParam("quizId") Long quizId) {
        Page page = pageManager.getPage(quizId);
        // Same as addUsersAttempts, but records are chosen by their ids instead of user keys.
        if (confluencePermissionHelper.canEdit(page)) {
            sendAttemptsAdded(quizService.addRecordsAttempts(quizId, attempts, ids), page, attempts);
        }

        return Response.ok().build();
    }

    @POST
    @Path("records/update-due-date")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addRecordsAttempts(@FormParam("ids") List<Integer> ids, @FormParam("dueDate") String dueDate,
                                       @FormParam("dueDays") String dueDays, @FormParam("quizId") Long quizId) {
        Page page = pageManager.getPage(quizId);
        if (confluencePermissionHelper.canEdit(page)) {
            sendDueDateUpdated(quizService.updateDueDate(quizId, defaultString(dueDate), defaultString(dueDays), ids), page);
        }

        return Response.ok().build();
    }

    @POST
    @Path("remind")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response remind(@FormParam("quizId") Long quizId, @FormParam("message") String message) {
        Page page = pageManager.getPage(quizId);
        if (confluencePermissionHelper.canEdit(page)) {
            ConfluenceUser author = AuthenticatedUserThreadLocal.get();
            // The empty list selects no filter ids, so every record of the quiz is passed to the
            // reminder controller along with the free-text message.
            List<QuizStateEntity> entities = quizService.getStates(quizId, new ArrayList<>());
            reminderController.sendReminders(entities, author, message, page);
        }

        return Response.ok().build();
    }

    @GET
    @Path("can-edit-quizzes")
    @XsrfProtectionExcluded
    @Produces(MediaType.TEXT_PLAIN)
    public Response canEditQuizzes(@QueryParam("ids") List<Long> ids, @QueryParam("author") String authorKey) {
        Boolean canEdit = true;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With no ids given, the quizzes the named author can see are used instead, up to 1000 of
        // them.
        if (ids == null || ids.isEmpty()) {
            ids = new ArrayList<>();
            ConfluenceUser author = userAccessor.getUserByKey(new UserKey(authorKey));
            // The thread-local user is swapped to the author so the search runs with the author's
            // visibility, and swapped back before any permission check on the caller.
            AuthenticatedUserThreadLocal.set(author);
            for (Searchable searchable : confluenceContentSearcher.findQuizzes("", 1000)) {
                ids.add(searchable.getId());
            }
            AuthenticatedUserThreadLocal.set(user);
        }

        // An empty id list, including an empty search result, leaves the answer at "true".
        for (Long id : ids) {
            if (!confluencePermissionHelper.canView(id)) {
                canEdit = false;
                break;
            }
        }
        return Response.ok(canEdit.toString()).build();
    }

    @GET
    @Path("exportCSV")
    @XsrfProtectionExcluded
    @AnonymousAllowed
    @Produces("application/csv")
    public Response exportReportToCSV(@Context HttpServletResponse response, @QueryParam("pageId") Long pageId,
                                      @QueryParam("pageVersion") Integer pageVersion,
                                      @QueryParam("macroId") String macroId) throws IOException, URISyntaxException {
        // Checks run in a fixed order: license 503, view permission 403, then missing page,
        // missing version or missing macro each 404.
        if (!licenseManager.isActive()) {
            return Response.status(SERVICE_UNAVAILABLE).build();
        }
        if (!confluencePermissionHelper.canView(pageId)) {
            return Response.status(FORBIDDEN).build();
        }
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null || page.isDeleted()) {
            return Response.status(NOT_FOUND).build();
        }
        AbstractPage version = pageManager.getPageByVersion(page, pageVersion);
        if (version == null) {
            return Response.status(NOT_FOUND).build();
        }
        // The report parameters come from the macro with the given id in that page version, so an
        // older version exports with its own settings.
        Optional<Map<String, String>> paramsOpt = quizMacroManager.getQuizAnswersReportParams(version, macroId);
        if (!paramsOpt.isPresent()) {
            return Response.status(NOT_FOUND).build();
        }
        AnswersReport report = quizAnswersHelper.buildReport(paramsOpt.get(), version);
        List<String> headers = report.getHeaders(i18n);
        List<List<String>> records = report.getValues(i18n);
        // The report is written to a temporary file, which is sent and then deleted; a null file
        // gives an empty 200.
        File csvFile = CSVHelper.createCSV("quiz-results", headers.toArray(new String[0]), records);
        if (csvFile != null) {
            response.setContentLength(Long.valueOf(csvFile.length()).intValue());
            response.setContentType("text/csv");
            // Uses the filename* form with UTF-8, so the name is percent-encoded.
            response.setHeader("Content-Disposition", "attachment; filename*=utf-8''" + URLEncoder.encode("quiz-results.csv", "UTF-8"));
            // A short-lived marker cookie, kept 5 seconds for the whole path on the host of the
            // configured base URL, is set next to the download.
            Cookie cookie = new Cookie("quiz-csv", "true");
            String url = settingsManager.getGlobalSettings().getBaseUrl();
            URI uri = new URI(url);
            String domain = uri.getHost();
            cookie.setMaxAge(5);
            cookie.setPath("/");
            cookie.setDomain(domain);
            response.addCookie(cookie);
            // Flushing commits the headers before the body is written straight to the servlet
            // stream.
            response.flushBuffer();
            FileInputStream inputStream = new FileInputStream(csvFile);
            // The whole file is read into one array sized to its length with a single read call.
            byte[] resource = new byte[(int) csvFile.length()];
            inputStream.read(resource);
            inputStream.close();
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(resource);
            outputStream.flush();
            outputStream.close();
            csvFile.delete();
        }
        // The body has already been written to the raw response, so this only completes the call.
        return Response.ok().build();
    }

    /**
     * Reverses the encoding used when tokens are built: URL-decode first, then decrypt into
     * MailParams; failures propagate to the calling endpoint.
     */
    private MailParams getParams(String param) throws Exception {
        return QuizEncrypter.decrypt(GeneralUtil.urlDecode(param));
    }

    /**
     * Reduces pages to id and display title pairs, keeping their order.
     */
    private List<SearchResult> convertToSearchResults(List<AbstractPage> results) {
        List<SearchResult> searchResults = new ArrayList<>();
        for (AbstractPage page : results) {
            searchResults.add(new SearchResult(page.getId(), page.getDisplayTitle()));
        }
        return searchResults;
    }

    /**
     * The current user is named as the sender, and a failed mail is logged so the others still go
     * out and the request still succeeds.
     */
    private void sendAttemptsAdded(List<QuizStateEntity> entities, Page page, int attempts) {
        ConfluenceUser author = AuthenticatedUserThreadLocal.get();
        for (QuizStateEntity entity : entities) {
            try {
                mailSender.sendAttemptsAdded(entity, page, author, attempts);
            } catch (Exception e) {
                log.error("Failed to send quiz notification", e);
            }
        }
    }

    /**
     * Records in status 2 get no due date mail; other failures are logged and skipped one by one.
     */
    private void sendDueDateUpdated(Map<QuizStateEntity, DueDateChanges> map, Page page) {
        ConfluenceUser author = AuthenticatedUserThreadLocal.get();
        for (Map.Entry<QuizStateEntity, DueDateChanges> updatedEntity: map.entrySet()) {
            try {
                if (updatedEntity.getKey().getStatus() != 2) {
                    mailSender.sendDueDateUpdated(updatedEntity.getKey(), page, author, updatedEntity.getValue());
                }
            } catch (Exception e) {
                log.error("Failed to send quiz notification", e);
            }
        }
    }
}
