/*
 * Serves the REST endpoints under the "course" path: editing a course's sections, modules and
 * settings, enrolling participants, recording answers, and reporting participant stats. Most
 * editing endpoints first check confluencePermissionHelper.canEdit on the course page, delegate to
 * the settings, section or module service, and otherwise answer 403. Enrollment and answering are
 * linked by a token: selfEnroll returns a URL carrying MailParams encrypted with QuizEncrypter and
 * URL-encoded, and submit reverses that through getParams before authorizing and saving the
 * answer. The stats endpoints first drop the course ids the caller cannot view, then query. The
 * class keeps no per-request state in fields; the only shared state it touches is the thread-local
 * current user, which canEditCourses switches and restores.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseModuleService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSectionService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.course.DefaultCourseModuleService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizQuestionMapService;
import com.norvonex.confluence.quiz.ao.service.quiz.ReminderService;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.EnrollResult;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.SearchResult;
import com.norvonex.confluence.quiz.entity.SingleValueResponse;
import com.norvonex.confluence.quiz.entity.UserRestEntity;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.course.CourseImage;
import com.norvonex.confluence.quiz.entity.course.CourseParticipantStats;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;
import com.norvonex.confluence.quiz.entity.course.Module;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.mail.MailSender;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.CourseLearningAccessibilityHelper;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.ParticipantsHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;
import com.norvonex.confluence.quiz.workbox.WorkboxManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every dependency is passed to the constructor and assigned once there; no endpoint reassigns a
 * field, so one instance can serve concurrent requests with only the thread-local user differing
 * between them.
 */
@Path("course")
@AnonymousAllowed
public class CourseRest {
    private final static Logger log = LoggerFactory.getLogger(com.norvonex.confluence.quiz.rest.CourseRest.class);

    /**
     * Page-size cap for findParticipantStats: a missing limit, or one above this value, is
     * replaced by it; for example limit=500 becomes 200 and limit=50 stays 50.
     */
    private static final int STATS_MAX_LIMIT = 200;

    private CourseSettingsService settingsService;
    private CourseSectionService sectionService;
    private CourseModuleService moduleService;
    private CQPermissionHelper cqPermissionHelper;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private PageManager pageManager;
    private LicenseManager licenseManager;
    private ParticipantsHelper participantsHelper;
    private CourseStateEntityService courseStateEntityService;
    private MailSender mailSender;
    private WorkboxManager workboxManager;
    private UserEntityService userEntityService;
    private QuizQuestionMapService quizQuestionMapService;
    private QuizMacroManager quizMacroManager;
    private TransactionTemplate transactionTemplate;
    private DueDateHelper dueDateHelper;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private CourseLearningAccessibilityHelper courseLearningAccessibilityHelper;
    /**
     * Used only by canEditCourses, to turn the author key it receives into a user it can run the
     * course search as.
     */
    private final UserAccessor userAccessor;
    private ReminderService reminderService;
    private CourseReportHelper courseReportHelper;

    public CourseRest(CourseSettingsService settingsService, CourseSectionService sectionService, CourseModuleService moduleService,
                      CQPermissionHelper cqPermissionHelper, ConfluencePermissionHelper confluencePermissionHelper,
                      PageManager pageManager, LicenseManager licenseManager, ParticipantsHelper participantsHelper,
                      CourseStateEntityService courseStateEntityService, MailSender mailSender, WorkboxManager workboxManager,
                      UserEntityService userEntityService, QuizQuestionMapService quizQuestionMapService,
                      QuizMacroManager quizMacroManager, TransactionTemplate transactionTemplate, DueDateHelper dueDateHelper, ConfluenceContentSearcher confluenceContentSearcher, CourseLearningAccessibilityHelper courseLearningAccessibilityHelper, UserAccessor userAccessor, ReminderService reminderService, CourseReportHelper courseReportHelper) {
        this.settingsService = settingsService;
        this.sectionService = sectionService;
        this.moduleService = moduleService;
        this.cqPermissionHelper = cqPermissionHelper;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.pageManager = pageManager;
        this.licenseManager = licenseManager;
        this.participantsHelper = participantsHelper;
        this.courseStateEntityService = courseStateEntityService;
        this.mailSender = mailSender;
        this.workboxManager = workboxManager;
        this.userEntityService = userEntityService;
        this.quizQuestionMapService = quizQuestionMapService;
        this.quizMacroManager = quizMacroManager;
        this.transactionTemplate = transactionTemplate;
        this.dueDateHelper = dueDateHelper;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.courseLearningAccessibilityHelper = courseLearningAccessibilityHelper;
        this.userAccessor = userAccessor;
        this.reminderService = reminderService;
        this.courseReportHelper = courseReportHelper;
    }

    /**
     * Always answers 200, even when the caller may not edit; the expanded flag is stored only for
     * editors, so a viewer's toggle is silently ignored rather than rejected.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("expand")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setExpanded(@FormParam("courseId") Long courseId,
                                @FormParam("expanded") Boolean expanded) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setExpanded(courseId, expanded);
        }
        return Response.ok().build();
    }

    @POST
    @Path("section/add")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSection(@FormParam("courseId") Long courseId) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            // A new section starts with an empty name and is renamed later through section/rename;
            // whatever addSectionTx returns becomes the JSON body the client uses to refer to the
            // section.
            return Response.ok(sectionService.addSectionTx(courseId, StringUtils.EMPTY)).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("section/rename")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameSection(
            @FormParam("courseId") Long courseId,
            @FormParam("name") String name,
            @FormParam("id") Integer id) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            sectionService.rename(courseId, id, name);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("section/remove")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSection(
            @FormParam("courseId") Long courseId,
            @FormParam("id") Integer id) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            sectionService.removeTx(courseId, id);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("section/reorder")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorderSections(
            @FormParam("courseId") Long courseId,
            @FormParam("ids") List<Integer> ids) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            // The ids list is handed to the service in the order the form sent it; this endpoint
            // does not check that it covers every section of the course.
            sectionService.reorder(courseId, ids);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("module/add")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addModule(
            @FormParam("courseId") Long courseId,
            @FormParam("pageId") Long pageId,
            @FormParam("type") Integer type,
            @FormParam("sectionId") Integer sectionId) throws XhtmlException {
        // The module row is created first, then quiz modules are enriched: emptyQuiz is set when
        // the page has zero mapped questions, and the attempt count is read from the quiz macro
        // only for non-empty quizzes, since an empty quiz has no parameters worth showing.
        if (confluencePermissionHelper.canEdit(courseId)) {
            Integer id = moduleService.addTx(courseId, pageId, type, sectionId);
            Module module = new Module(id);
            // Only quiz-type modules get the extra fields; other types return a Module holding
            // just the new id.
            if (type.equals(DefaultCourseModuleService.QUIZ_MODULE)) {
                module.setEmptyQuiz(quizQuestionMapService.getQuestionsCount(pageId) == 0);
                if (!module.getEmptyQuiz()) {
                    QuizParams quizParams = quizMacroManager.getQuizParams(pageManager.getPage(pageId));
                    module.setQuizAttempts(quizParams.getAttempts());
                }
            }
            return Response.ok(module).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("module/remove")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeModule(
            @FormParam("courseId") Long courseId,
            @FormParam("id") Integer id) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            moduleService.removeTx(courseId, id);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("module/reorder")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorderModules(
            @FormParam("courseId") Long courseId,
            @FormParam("ids") List<Integer> ids,
            @FormParam("id") Integer id,
            @FormParam("sectionId") Integer sectionId) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            // Both steps run on every call: the new order is saved first, then the dragged module
            // (id) is assigned to sectionId, which covers moves between sections as well as moves
            // within one.
            moduleService.reorder(courseId, ids);
            moduleService.setSection(courseId, id, sectionId);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("bulk/remove")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeBulk(
            @FormParam("courseId") Long courseId,
            @FormParam("sectionIds") List<Integer> sectionIds,
            @FormParam("moduleIds") List<Integer> moduleIds) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            // Modules are removed one removeTx call at a time before any section is touched, so a
            // section's modules are gone before the section itself is removed.
            for (Integer id : moduleIds) {
                moduleService.removeTx(courseId, id);
            }
            for (Integer id : sectionIds) {
                sectionService.removeTx(courseId, id);
            }
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/desc")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDescription(
            @FormParam("courseId") Long courseId,
            @FormParam("value") String desc) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setDesc(courseId, desc);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/order")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setOrder(
            @FormParam("courseId") Long courseId,
            @FormParam("value") Integer order) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setOrder(courseId, order);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/reminder-desc")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setReminderDescription(
            @FormParam("courseId") Long courseId,
            @FormParam("value") String desc) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setReminderDesc(courseId, desc);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/reminder-days")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setReminderDays(
            @FormParam("courseId") Long courseId,
            @FormParam("value") Integer daysAfterEnrollment,
            @FormParam("updateEnrolled") Boolean updateEnrolled) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setReminderDays(courseId, daysAfterEnrollment);

            // Boolean.TRUE.equals treats a missing updateEnrolled as false, so current enrollments
            // keep their reminders unless the client explicitly asks for the update.
            if (Boolean.TRUE.equals(updateEnrolled)) {
                reminderService.updateCourseDAEReminders(courseId, daysAfterEnrollment);
            }

            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/self-enrollment-type")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setSelfEnrollment(
            @FormParam("courseId") Long courseId,
            @FormParam("type") Integer type,
            @FormParam("groups") String groups) {
        // The SPECIFIC_GROUPS type is accepted only with a non-empty groups string; for example
        // type SPECIFIC_GROUPS with groups "" gets 403, while any other type is accepted and its
        // groups are stored as null even if some were sent.
        if (confluencePermissionHelper.canEdit(courseId) && (!CourseSelfEnrollmentType.SPECIFIC_GROUPS.equals(type) || groups.length() != 0)) {
            settingsService.setSelfEnrollmentType(courseId, type);
            settingsService.setSelfEnrollmentGroups(courseId, CourseSelfEnrollmentType.SPECIFIC_GROUPS.equals(type) ? groups : null);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/category/add")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCategory(
            @FormParam("courseId") Long courseId,
            @FormParam("category") Integer category) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.addCategory(courseId, category);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/category/delete")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCategory(
            @FormParam("courseId") Long courseId,
            @FormParam("category") Integer category) {
        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.deleteCategory(courseId, category);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/image")
    @XsrfProtectionExcluded
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setImage(CourseImage courseImage) {
        // The course id comes from the JSON body instead of a form field, and the permission check
        // runs on the loaded page object.
        AbstractPage page = pageManager.getAbstractPage(courseImage.getCourseId());
        if (confluencePermissionHelper.canEdit(page)) {
            // The value returned by setImage is wrapped in double quotes by hand so the body is a
            // JSON string literal.
            return Response.ok("\"" + settingsService.setImage(page, courseImage) + "\"").build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/due-date")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDueDate(
            @FormParam("courseId") Long courseId,
            @FormParam("value") String dueDate,
            @FormParam("updateEnrolled") Boolean updateEnrolled) {
        // The page is loaded once and serves two purposes: the permission check and the due-date
        // notification mails.
        Page page = pageManager.getPage(courseId);

        if (confluencePermissionHelper.canEdit(page)) {
            settingsService.setDueDate(courseId, dueDate);

            if (Boolean.TRUE.equals(updateEnrolled)) {
                // A due date and due days are mutually exclusive here: the date is passed (null
                // becomes "") with empty days, and the returned map holds only the enrollments
                // whose due date changed, each paired with its changes.
                Map<CourseEnrollWrapper, DueDateChanges> changesMap = courseStateEntityService.updateDueDateAndGetUpdated(courseId, StringUtils.defaultString(dueDate), StringUtils.EMPTY);
                // Notifications go out in the request thread, after the settings and enrollment
                // updates have been made.
                sendCourseDueDateUpdatedNotification(changesMap, page);
            }

            return Response.ok().build();
        }

        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("settings/due-days")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDueDays(
            @FormParam("courseId") Long courseId,
            @FormParam("value") String dueDays,
            @FormParam("updateEnrolled") Boolean updateEnrolled) {
        // Mirrors setDueDate, except that permission is checked on the course id and the page is
        // loaded only for the notification mails.
        Page page = pageManager.getPage(courseId);

        if (confluencePermissionHelper.canEdit(courseId)) {
            settingsService.setDueDays(courseId, dueDays);

            if (Boolean.TRUE.equals(updateEnrolled)) {
                // The reverse pairing of setDueDate: the due date is empty and the days value is
                // passed, with null turned into "".
                Map<CourseEnrollWrapper, DueDateChanges> changesMap = courseStateEntityService.updateDueDateAndGetUpdated(courseId, StringUtils.EMPTY, StringUtils.defaultString(dueDays));
                sendCourseDueDateUpdatedNotification(changesMap, page);
            }

            return Response.ok().build();
        }

        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @GET
    @Path("check-empty-quiz")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response findQuizWithoutQuestionsInCourse(
            @QueryParam("courseId") Long courseId) {
        // Returns the first quiz module whose page has no questions and still exists undeleted, as
        // a SearchResult, so the client can point at it; if there is none, the answer is 200 with
        // an empty body. The module id is used directly as the page id.
        if (confluencePermissionHelper.canView(courseId)) {
            for (CourseModule module : moduleService.getQuizModules(courseId)) {
                if (quizQuestionMapService.getQuestions(module.getModuleId()).length == 0) {
                    AbstractPage page = pageManager.getAbstractPage(module.getModuleId());
                    // A quiz whose page is missing or trashed is skipped, even when it has no
                    // questions.
                    if (page != null && !page.isDeleted()) {
                        return Response.ok(new SearchResult(module.getModuleId(), page.getDisplayTitle())).build();
                    }
                }
            }
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("enroll")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response enroll(
            @FormParam("courseId") Long courseId,
            @FormParam("desc") String desc,
            @FormParam("users") List<String> users,
            @FormParam("groups") List<String> groups,
            @FormParam("emails") List<String> emails) throws Exception {
        final AbstractPage coursePage = pageManager.getAbstractPage(courseId);
        // Enrollment needs four things at once: the course page exists, it is not deleted, the
        // caller can edit it, and the license is active; failing any of them gives 403.
        if (coursePage != null && !coursePage.isDeleted() &&
                confluencePermissionHelper.canEdit(coursePage) &&
                licenseManager.isActive()) {
            // Users, groups and emails are resolved into one set of participants, which is then
            // split into new and already-enrolled users.
            Set<ConfluenceUser> participants = participantsHelper.getParticipants(
                    users,
                    groups,
                    emails);

            Set<Integer> alreadyEnrolledUserIds = courseStateEntityService.getActualEnrolledUserIds(courseId);

            List<ConfluenceUser> usersToEnroll = new ArrayList<>();
            List<UserRestEntity> alreadyEnrolledUsers = new ArrayList<>();

            // Each participant is matched through their internal user id; for example with 3
            // participants of whom 1 already holds an actual enrollment, 2 are enrolled and 1 is
            // reported back in EnrollResult.
            for (ConfluenceUser participant : participants) {
                int userId = userEntityService.getUserId(participant.getKey().getStringValue());

                if (alreadyEnrolledUserIds.contains(userId)) {
                    UserRestEntity userRestEntity = getUserRestEntity(participant);

                    alreadyEnrolledUsers.add(userRestEntity);
                    continue;
                }

                usersToEnroll.add(participant);
            }

            // The caller becomes the author of every new enrollment, and the caller's key is read
            // directly, so this path expects a logged-in user.
            final ConfluenceUser author = AuthenticatedUserThreadLocal.get();
            final int authorId = userEntityService.getUserId(author.getKey().getStringValue());
            final List<CourseStateEntity> enrolls = courseStateEntityService.enroll(
                    courseId,
                    usersToEnroll,
                    author.getKey().getStringValue());
            // Notifications are sent on a separate thread so the response does not wait for mail
            // and workbox delivery; the thread wraps its work in transactionTemplate so the page
            // lookup and notification writes happen inside a transaction.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transactionTemplate.execute(new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction() {
                            AbstractPage page = pageManager.getAbstractPage(courseId);
                            // Users and enrollments are paired by index: enrolls.get(i) belongs to
                            // usersToEnroll.get(i), so this relies on enroll returning one entity
                            // per user in the same order.
                            for (int i = 0; i < enrolls.size(); i++) {
                                try {
                                    ConfluenceUser participant = usersToEnroll.get(i);
                                    CourseStateEntity enroll = enrolls.get(i);
                                    int rid = enroll.getID();
                                    // A participant without a name is treated as email-only, the
                                    // same test getUserRestEntity uses, so their due date is
                                    // formatted without a user.
                                    String formattedDueDate = dueDateHelper.formatDueDate(enroll.getDueDate(), participant.getName() != null ? participant : null);
                                    mailSender.sendCourse(
                                            participant.getEmail(),
                                            participant.getKey().getStringValue(),
                                            page,
                                            enroll.getUserId(),
                                            author,
                                            authorId,
                                            desc,
                                            rid,
                                            formattedDueDate);
                                    // Only named participants get a workbox notification;
                                    // email-only participants receive just the mail.
                                    if (participant.getName() != null) {
                                        workboxManager.addCourseNotification(
                                                participant,
                                                author,
                                                page,
                                                enroll.getUserId(),
                                                authorId,
                                                rid,
                                                desc);
                                    }
                                } catch (Exception e) {
                                    // A failure for one participant is logged and the loop moves
                                    // on, so the remaining participants are still notified.
                                    log.error("Failed to notify users on course enrollment", e);
                                }
                            }
                            return null;
                        }
                    });
                }
            }).start();
            // The result is built right away: the count of newly enrolled users plus the
            // already-enrolled list, without waiting for the notifications, so their success is
            // not reflected.
            return Response.ok(
                    new EnrollResult(
                            usersToEnroll.size(),
                            alreadyEnrolledUsers)).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @GET
    @Path("self-enroll")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response selfEnroll(@QueryParam("courseId") Long courseId) throws Exception {
        // participant is null for an anonymous caller; the anonymous case is handled below instead
        // of being rejected.
        ConfluenceUser participant = AuthenticatedUserThreadLocal.get();
        AbstractPage page = pageManager.getAbstractPage(courseId);
        Optional<CourseSettings> courseSettingsOpt = settingsService.get(courseId);
        // Self-enrollment needs an active license, an existing page, stored course settings, and
        // settings that courseLearningAccessibilityHelper reports as available to the current
        // user; otherwise the answer is 403.
        if (licenseManager.isActive() && page != null && courseSettingsOpt.isPresent() &&
                courseLearningAccessibilityHelper.isAvailableForCurrentUser(courseSettingsOpt.get())) {
            String userKey;
            String mail;
            if (participant == null) {
                // for anonymous we increment anonymous participant number here
                userKey = "Participant " + (userEntityService.getUsersCount() + 1);
                mail = null;
            } else {
                userKey = participant.getKey().getStringValue();
                mail = participant.getEmail();
            }

            // If the key already has actual enrollment states, no new enrollment is made and the
            // first state's ids are reused, so calling again returns the same kind of link.
            CourseStateEntity[] entities = courseStateEntityService.getActualStates(courseId, userKey);
            if (entities.length == 0) {
                // Any user who can view the page stands in as the enrollment's author, and the
                // participant is used when nobody is found.
                ConfluenceUser author = confluencePermissionHelper.getAnyUserWhoCanViewPage(page);
                if (author == null) {
                    author = participant;
                }
                int userId = userEntityService.getUserId(userKey);
                int authorId = userEntityService.getUserId(author.getKey().getStringValue());
                // The returned enrollment id (rid) goes into the token so that submit can find
                // this exact enrollment later.
                int rid = courseStateEntityService.enroll(courseId, userKey, mail, author.getKey().getStringValue(), participant);
                // The JSON body is assembled by hand; the qsd value is the encrypted MailParams of
                // course id, user id, author id, user key and rid, URL-encoded so it survives as a
                // query parameter.
                return Response.ok("{\"url\": \"/quiz/course/view.action?qsd=" +
                        GeneralUtil.urlEncode(
                                QuizEncrypter.encrypt(
                                        new MailParams(courseId, userId, authorId, userKey, rid))) +
                        "\"}").build();
            } else {
                // The same URL shape as above, built from the stored enrollment's user id, author
                // and id instead of freshly created ones.
                return Response.ok("{\"url\": \"/quiz/course/view.action?qsd=" +
                                GeneralUtil.urlEncode(
                                        QuizEncrypter.encrypt(
                                                new MailParams(
                                                        courseId,
                                                        entities[0].getUserId(),
                                                        entities[0].getAuthor(),
                                                        userKey,
                                                        entities[0].getID()))) +
                                "\"}").build();
            }
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @POST
    @Path("submit")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response submit(
            @FormParam("param") String param,
            @FormParam("pid") Long pid,
            @FormParam("attempt") Long attempt) throws Exception {
        // param is the token produced in selfEnroll; a token that cannot be decoded throws out of
        // this method.
        MailParams params = getParams(param);
        // An unauthorized token gets a 500 response, not 403, so clients must treat server errors
        // from this endpoint as refusals as well.
        if (cqPermissionHelper.isUserAuthorized(params)) {

            // The outcome is reported as a string in SingleValueResponse with HTTP 200 in every
            // authorized case: ENROLL_NOT_FOUND, OVERDUE, MODULE_ANSWERED or MODULE_NOT_ANSWERED.
            Optional<CourseEnrollWrapper> wrapperOpt = courseStateEntityService.getCourseEnrollWrapper(params.getUid(), params.getQid(), params.getRid());
            if (!wrapperOpt.isPresent()) {
                return Response.ok(new SingleValueResponse("ENROLL_NOT_FOUND")).build();
            }
            CourseEnrollWrapper courseEnrollWrapper = wrapperOpt.get();
            // status 4 means the enrollment is overdue
            if (courseEnrollWrapper.getStatus() == 4) {
                return Response.ok(new SingleValueResponse("OVERDUE")).build();
            }

            // The enrollment wrapper already loaded above is passed along with the page id and
            // attempt number; a present result means the module counts as answered.
            Optional<CourseAnswers> courseAnswersOpt = courseStateEntityService.saveAnswer(
                    params.getUid(),
                    params.getQid(),
                    params.getAid(),
                    pid,
                    attempt,
                    courseEnrollWrapper
            );

            if (courseAnswersOpt.isPresent()) {
                return Response.ok(new SingleValueResponse("MODULE_ANSWERED")).build();
            }
            return Response.ok(new SingleValueResponse("MODULE_NOT_ANSWERED")).build();
        }
        return Response.serverError().build();
    }

    @POST
    @Path("answers/remove")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAnswers(
            @FormParam("courseId") Long courseId,
            @FormParam("ids") List<Integer> ids) {
        // Works in two modes: with a course id, an editor of a live course page deletes the listed
        // states of that course; without one, the caller deletes only the listed states recorded
        // under their own user key.
        if (courseId != null) {
            Page page = pageManager.getPage(courseId);
            if (page == null || page.isDeleted() || !confluencePermissionHelper.canEdit(page)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            courseStateEntityService.delete(courseId, ids);
        } else {
            // This branch reads the current user's key directly, so it expects a logged-in caller.
            courseStateEntityService.deleteByUser( AuthenticatedUserThreadLocal.get().getKey().getStringValue(), ids);
        }
        return Response.ok().build();
    }

    @GET
    @Path("search")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchCourses(@QueryParam("title") String title) {
        // The title is passed unchanged and results are capped at 10; each page becomes a
        // SearchResult of id and display title.
        List<AbstractPage> pages = confluenceContentSearcher.findCourses(title, 10);
        List<SearchResult> results = new ArrayList<>();
        for (AbstractPage page : pages) {
            results.add(new SearchResult(page.getId(), page.getDisplayTitle()));
        }
        return Response.ok(results).build();
    }

    @GET
    @Path("can-edit-courses")
    @XsrfProtectionExcluded
    @Produces(MediaType.TEXT_PLAIN)
    public Response canEditCourses(@QueryParam("ids") List<Long> ids, @QueryParam("author") String authorKey) {
        // Despite its name, the check uses canView: the answer is the text "true" only if the
        // caller can view every id. With an empty id list, allMatch on an empty stream gives
        // "true".
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (ids == null || ids.isEmpty()) {
            // When no ids are given, the list is filled with up to 1000 courses found while the
            // author given by authorKey is the current user.
            ids = new ArrayList<>();
            final ConfluenceUser author = userAccessor.getUserByKey(new UserKey(authorKey));
            // The thread-local user is switched to the author only for the search and set back
            // right after, so the permission check below runs as the original caller; for example
            // if the author finds courses 1 and 2 and the caller can view only 1, the answer is
            // "false".
            AuthenticatedUserThreadLocal.set(author);
            for (Searchable searchable : confluenceContentSearcher.findCourses("", 1000)) {
                ids.add(searchable.getId());
            }
            AuthenticatedUserThreadLocal.set(user);
        }

        boolean canEdit = ids.stream().allMatch(confluencePermissionHelper::canView);

        return Response.ok(Boolean.toString(canEdit)).build();
    }

    @POST
    @Path("total-participant-stats")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTotalParticipantStats(@FormParam("courseIds") List<Long> courseIds,
                                             @FormParam("studentIds") List<Integer> studentIds) {
        // Missing lists give a total of 0 instead of an error.
        if (courseIds == null || studentIds == null) {
            return Response.ok(0).build();
        }

        // Courses the caller cannot view are dropped without any error, so the total covers only
        // the visible ones.
        List<Long> allowedCourseIds = courseIds.stream()
                .filter(confluencePermissionHelper::canView)
                .collect(Collectors.toList());

        // Counts states across every allowed course for the listed students; an empty allowed list
        // is still passed to the service.
        int total = courseStateEntityService.countStates(allowedCourseIds, studentIds);

        return Response.ok(total).build();
    }

    @GET
    @Path("participant-stats")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response findParticipantStats(
            @QueryParam("courseIds") List<Long> courseIds,
            @QueryParam("studentIds") List<Integer> studentIds,
            @QueryParam("start") Integer start,
            @QueryParam("limit") Integer limit) {

        // Missing lists give an empty JSON array instead of an error.
        if (courseIds == null || studentIds == null) {
            return Response.ok(Collections.emptyList()).build();
        }

        // A missing start defaults to 0; for example start=null and limit=null query from 0 with
        // 200 rows.
        int validatedLimit = limit != null && limit <= STATS_MAX_LIMIT ? limit : STATS_MAX_LIMIT;
        int validatedStart = start == null ? 0 : start;

        List<Long> allowedCourseIds = courseIds.stream()
                .filter(confluencePermissionHelper::canView)
                .collect(Collectors.toList());

        // Paging is applied by the report helper after the course ids have been filtered by view
        // permission.
        List<CourseParticipantStats> participantStats = courseReportHelper.getParticipantStats(allowedCourseIds, studentIds, validatedStart, validatedLimit);
        return Response.ok(participantStats).build();
    }

    /**
     * Reverses the encoding used in selfEnroll: URL-decode, then decrypt back into MailParams;
     * decryption exceptions propagate to the endpoint.
     */
    private MailParams getParams(String param) throws Exception {
        return QuizEncrypter.decrypt(GeneralUtil.urlDecode(param));
    }

    /**
     * Sends one due-date mail per changed enrollment, with the current user as sender; a failed
     * send is logged and the remaining entries are still processed.
     */
    private void sendCourseDueDateUpdatedNotification(Map<CourseEnrollWrapper, DueDateChanges> map, Page page) {
        ConfluenceUser author = AuthenticatedUserThreadLocal.get();
        for (Map.Entry<CourseEnrollWrapper, DueDateChanges> updatedEntity : map.entrySet()) {
            try {
                mailSender.sendCourseDueDateUpdated(updatedEntity.getKey(), page, author, updatedEntity.getValue());
            } catch (Exception e) {
                log.error("Failed to send course notification", e);
            }
        }
    }

    /**
     * Named users are described by key, name and full name with an empty type; nameless
     * (email-only) participants use their key for all three fields and are marked with the type
     * "email".
     */
    private UserRestEntity getUserRestEntity(final ConfluenceUser participant) {
        if (participant.getName() != null) {
            return new UserRestEntity(participant.getKey().getStringValue(), participant.getName(), participant.getFullName(), StringUtils.EMPTY);
        }
        return new UserRestEntity(participant.getKey().getStringValue(), participant.getKey().getStringValue(), participant.getKey().getStringValue(), "email");
    }
}
