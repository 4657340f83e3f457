/*
 * Builds and queues the plugin's notification emails about quizzes and courses: invitations,
 * reminders, added attempts, due-date changes, completions, review results, and notices to authors
 * about answers and pending reviews. Each public method fills a fresh Velocity context from
 * MacroUtils.defaultVelocityContext, picks an I18NBean for the locale it chooses, builds a subject
 * from a message key plus a page title, and attaches the sender's avatar. It then renders the
 * PreRenderedMailNotificationQueueItem and adds it to the "mail" queue of the task manager. Most
 * student-facing mails carry an encrypted, URL-encoded MailParams token under "param" for the
 * links in their templates. The private helpers resolve a stored UserEntity to a Confluence
 * account and an address.
 */
package com.norvonex.confluence.quiz.mail;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.impl.DefaultUser;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.quiz.QuizFinishedStatus;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.Map;

import javax.activation.DataSource;

/**
 * The instance keeps no per-mail state; every call builds its own context map, so one sender can
 * serve concurrent callers as far as these fields go.
 */
public class MailSender {

    /**
     * Every queue item built in this class goes to the queue named "mail" on this manager.
     */
    private MultiQueueTaskManager taskManager;
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;
    private DataSourceFactory dataSourceFactory;
    private WikiStyleRenderer wikiStyleRenderer;
    private QuizService quizService;
    private UserEntityService userEntityService;
    private UserAccessor userAccessor;

    /**
     * The data source factory is not a constructor argument. It is looked up by bean name in the
     * Spring container, so that component must exist when this object is built.
     */
    public MailSender(MultiQueueTaskManager taskManager, I18NBeanFactory i18NBeanFactory, LocaleManager localeManager,
                      WikiStyleRenderer wikiStyleRenderer, QuizService quizService, UserEntityService userEntityService,
                      UserAccessor userAccessor) {
        this.taskManager = taskManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;

        dataSourceFactory = (DataSourceFactory) ContainerManager.getComponent("dataSourceFactory");
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.quizService = quizService;
    }

    /**
     * Sends a quiz invitation to a bare address. The recipient is a DefaultUser that holds only
     * the email, so the invitee needs no Confluence account. The locale, sender, reply-to and
     * avatar all come from the author.
     */
    public void send(String userMail, String userKey, Page page, int userId, ConfluenceUser author, int authorId,
                     String description, int recordId, boolean needRemind, String dueDate) throws Exception {
        // A null address means there is no one to notify. The method returns quietly and queues
        // nothing.
        if (userMail == null) {
            return;
        }
        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        // The token binds page, invitee, author, invitee key and record id. It is encrypted and
        // then URL-encoded so it can sit in a link query string.
        MailParams param = new MailParams(page.getId(), userId, authorId, userKey, recordId);
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", author);
        contexts.put("page", page);
        contexts.put("pageContext", new PageContext(page));
        contexts.put("text", description);
        // The caller's needRemind flag reaches the template under the name "isTake".
        contexts.put("isTake", needRemind);
        contexts.put("dueDate", dueDate);
        contexts.put("i18n", bean);
        contexts.put("wikiStyleRenderer", wikiStyleRenderer);

        // The avatar goes in twice: its name goes into the context for the template to reference,
        // and the source itself goes in as a related body part of the message.
        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem
            .with(new DefaultUser("", "", userMail), "quiz-invite-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author.getEmail())
            .build();
        // The item is rendered here before being queued. Every method in this class keeps this
        // order.
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Tells a quiz taker that the author granted more attempts. The recipient is resolved from the
     * stored user id rather than passed in, so external users are mailed at their entity key.
     */
    public void sendAttemptsAdded(QuizStateEntity course, Page page, ConfluenceUser fromUser, int addedAttempts) throws Exception {
        UserEntity toUserEntity = userEntityService.getUser(course.getUserId());
        ConfluenceUser toUser = getConfluenceUser(toUserEntity);
        String email = getEmail(toUserEntity, toUser);
        // No address was resolved, so no mail is sent.
        if (email == null) return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(fromUser));
        // getSessionId prefers the state's session id and falls back to the state's own id. For
        // example, a null session with ID 42 gives 42 in the token.
        MailParams param = new MailParams(page.getId(), course.getUserId(), course.getAuthor(), toUserEntity.getKey(), getSessionId(course.getSessionId(), course.getID()));
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", fromUser);
        // Counts above 2,000,000,000 are shown with the localized "unlimited" text instead of a
        // number. For example, 2147483647 prints that text, while 3 prints 3.
        contexts.put("attempts", addedAttempts > 2000000000 ?
            bean.getText("quiz.mail.test.added-attempts.unlim") :
            addedAttempts);
        contexts.put("page", page);
        contexts.put("pageContext", new PageContext(page));
        contexts.put("i18n", bean);
        contexts.put("wikiStyleRenderer", wikiStyleRenderer);

        DataSource avatarSource = dataSourceFactory.getAvatar(fromUser);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem
            .with(new DefaultUser("", "", email), "attempts-added.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(fromUser)
            .andReplyTo(fromUser.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Course variant of the due-date notice. It passes a null session id, so the token always
     * carries the enrollment's own ID.
     */
    public void sendCourseDueDateUpdated(CourseEnrollWrapper course, Page page, ConfluenceUser fromUser, DueDateChanges dueDateChanges) throws Exception {
        addDueDateUpdatedMailTask(course.getUserId(), null, course.getID(), course.getAuthor(), page, fromUser, dueDateChanges,
            "quiz.course.mail.test.title", "course-due-date-updated.vm");
    }

    /**
     * Quiz variant of the due-date notice. It passes the state's session id, which takes
     * precedence over its ID when present.
     */
    public void sendDueDateUpdated(QuizStateEntity quiz, Page page, ConfluenceUser fromUser, DueDateChanges dueDateChanges) throws Exception {
        addDueDateUpdatedMailTask(quiz.getUserId(), quiz.getSessionId(), quiz.getID(), quiz.getAuthor(), page, fromUser, dueDateChanges,
            "quiz.mail.test.title", "due-date-updated.vm");

    }

    /**
     * Tells a student the result of a manual review. When the state belongs to a course, the mail
     * is framed around the course page: course subject key, course title and an extra course
     * token.
     */
    public void sendReviewed(String userMail, String userKey, Page page, ConfluenceUser author, QuizStateEntity quizStateEntity, int reviewValue, Page coursePage, QuizParams quizParams) throws Exception {
        if (userMail == null)
            return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        // A non-null course id decides the course framing. In that case coursePage is dereferenced
        // below, so callers must supply it.
        boolean isForCourse = quizStateEntity.getCourseId() != null;
        contexts.put("fromCourse", isForCourse);
        MailParams param = new MailParams(page.getId(), quizStateEntity.getUserId(), quizStateEntity.getAuthor(), userKey, quizStateEntity.getID());
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", author);
        contexts.put("page", page);
        contexts.put("coursePage", coursePage);
        // Whether a retake link is offered is decided by QuizService from the state at send time.
        contexts.put("isRetake", quizService.canRetake(quizStateEntity));
        contexts.put("prevReview", reviewValue);
        contexts.put("total", quizStateEntity.getTotal());
        contexts.put("target", quizStateEntity.getTarget());
        contexts.put("correct", quizStateEntity.getCorrect());
        // Answers are offered only when the quiz settings allow showing them and the state reports
        // more than zero answers.
        contexts.put("showAnswers", quizParams.isShowAnswers() && quizStateEntity.getAnswers() > 0);
        // The rate is computed from correct and total by the localized helper and gets a percent
        // sign here. The author-facing mails pass the bare rate instead.
        contexts.put("percent",QuizSettingsNumberHelper.getLocalizedRate(quizStateEntity.getCorrect(), quizStateEntity.getTotal()) + "%");
        contexts.put("i18n", bean);
        // The course token reuses the student, author and user key but swaps in the course page id
        // and the course record, so it links to the course rather than the quiz.
        if (isForCourse)
            contexts.put("courseParam", GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(coursePage.getId(), quizStateEntity.getUserId(),
                quizStateEntity.getAuthor(), userKey, quizStateEntity.getCourseRecord()))));

        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText(isForCourse ? "quiz.course.mail.test.title" : "quiz.mail.test.title") + " " + (isForCourse ? coursePage.getTitle() : page.getTitle());

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem
            .with(new DefaultUser("", "", userMail), "reviewed-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Tells a student that a quiz attempt is complete. Unlike the other student mails, the locale
     * follows the recipient, and it falls back to the site default when the student has no
     * Confluence account.
     */
    public void sendCompleted(String userMail, String userKey, Page page, QuizStateEntity quizStateEntity, ConfluenceUser user, ConfluenceUser author, QuizParams quizParams) throws Exception {
        if (userMail == null)
            return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        // A null user selects the site default locale instead of a per-user one.
        I18NBean bean = i18NBeanFactory.getI18NBean(user != null ? localeManager.getLocale(user) : localeManager.getSiteDefaultLocale());
        MailParams param = new MailParams(page.getId(), quizStateEntity.getUserId(), quizStateEntity.getAuthor(), userKey, quizStateEntity.getID());
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("page", page);
        contexts.put("isRetake", quizService.canRetake(quizStateEntity));
        contexts.put("total", quizStateEntity.getTotal());
        contexts.put("target", quizStateEntity.getTarget());
        contexts.put("correct", quizStateEntity.getCorrect());
        contexts.put("showAnswers", quizParams.isShowAnswers() && quizStateEntity.getAnswers() > 0);
        contexts.put("percent",QuizSettingsNumberHelper.getLocalizedRate(quizStateEntity.getCorrect(), quizStateEntity.getTotal()) + "%");
        contexts.put("i18n", bean);

        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem.with(new DefaultUser("", "", userMail), "completed-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Tells the quiz author that a reviewer reviewed an attempt. The mail is addressed to the
     * author account itself, while the sender, reply-to and avatar come from the reviewer.
     */
    public void sendReviewedAuthors(String userName, ConfluenceUser user, ConfluenceUser author, Page page, QuizStateEntity quizStateEntity, int reviewValue, Page coursePage) {
        // The guard checks the author's address, because the author is the recipient here.
        if (author.getEmail() == null)
            return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        boolean isForCourse = quizStateEntity.getCourseId() != null;
        contexts.put("fromCourse", isForCourse);
        contexts.put("author", author);
        contexts.put("reviewer", user);
        contexts.put("userName", userName);
        contexts.put("page", page);
        contexts.put("coursePage", coursePage);
        contexts.put("userId", quizStateEntity.getUserId());
        contexts.put("recordId", quizStateEntity.getID());
        // The attempt is identified to the template by its start date.
        contexts.put("attempt", quizStateEntity.getStartDate());
        contexts.put("prevReview", reviewValue);
        contexts.put("total", quizStateEntity.getTotal());
        contexts.put("target", quizStateEntity.getTarget());
        contexts.put("correct", quizStateEntity.getCorrect());
        // No percent sign is appended here, unlike the student mails.
        contexts.put("percent", QuizSettingsNumberHelper.getLocalizedRate(quizStateEntity.getCorrect(), quizStateEntity.getTotal()));
        contexts.put("i18n", bean);

        DataSource avatarSource = dataSourceFactory.getAvatar(user);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText(isForCourse ? "quiz.course.mail.test.title" : "quiz.mail.test.title") + " " + (isForCourse ? coursePage.getTitle() : page.getTitle());

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem.with(author, "reviewed-authors-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(user)
            .andReplyTo(user.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Tells the author that someone answered a quiz. The answering person is described by plain
     * values, so it can be someone without a Confluence account.
     */
    public void sendAnsweredAuthors(String userName, String email, ConfluenceUser user, ConfluenceUser author, Page page,
                                    int userId, int recordId, long attempt, int total, int target, int correct, QuizFinishedStatus status) {
        if (author.getEmail() == null)
            return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        contexts.put("userName", userName);
        contexts.put("page", page);
        contexts.put("userId", userId);
        contexts.put("recordId", recordId);
        contexts.put("attempt", attempt);
        contexts.put("total", total);
        contexts.put("target", target);
        contexts.put("correct", correct);
        contexts.put("status", status);
        contexts.put("percent", QuizSettingsNumberHelper.getLocalizedRate(correct, total));
        contexts.put("i18n", bean);

        String subject = bean.getText("quiz.mail.test.title") + " " + page.getTitle();

        // The builder is kept in a variable so sender details can be added only when there is a
        // Confluence user.
        PreRenderedMailNotificationQueueItem.Builder mailBuilder = PreRenderedMailNotificationQueueItem.with(author, "answered-mail.vm", subject);
        // Without a Confluence user there is no avatar, sender or reply-to; the mail goes out with
        // only the builder's defaults. With one, replies go to the given email rather than the
        // user's profile address.
        if (user != null) {
            DataSource avatarSource = dataSourceFactory.getAvatar(user);
            contexts.put("avatar", avatarSource.getName());
            mailBuilder.andRelatedBodyPart(avatarSource).andSender(user).andReplyTo(email);
        }

        final PreRenderedMailNotificationQueueItem mailQueueItem = mailBuilder.andContext(contexts).build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Tells the author that an attempt is waiting for review. It uses the same optional sender
     * handling as sendAnsweredAuthors and the same course framing as the review mails.
     */
    public void sendWaitingReviewAuthors(String userName, String email, ConfluenceUser user, ConfluenceUser author, Page page,
                                         QuizStateEntity quizStateEntity, Page coursePage) {
        if (author.getEmail() == null)
            return;

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        boolean isForCourse = quizStateEntity.getCourseId() != null;
        contexts.put("userName", userName);
        contexts.put("page", page);
        contexts.put("coursePage", coursePage);
        contexts.put("userId", quizStateEntity.getUserId());
        contexts.put("recordId", quizStateEntity.getID());
        contexts.put("attempt", quizStateEntity.getStartDate());
        // The current review value of the state is passed as is for the template to show.
        contexts.put("review", quizStateEntity.getReview());
        contexts.put("fromCourse", isForCourse);
        contexts.put("i18n", bean);

        String subject = bean.getText(isForCourse ? "quiz.course.mail.test.title" : "quiz.mail.test.title") + " " + (isForCourse ? coursePage.getTitle() : page.getTitle());

        PreRenderedMailNotificationQueueItem.Builder mailBuilder = PreRenderedMailNotificationQueueItem.with(author, "waiting-review-mail.vm", subject);
        // The sender and avatar are set only for a known Confluence user, and reply-to then uses
        // the caller's email.
        if (user != null) {
            DataSource avatarSource = dataSourceFactory.getAvatar(user);
            contexts.put("avatar", avatarSource.getName());
            mailBuilder.andRelatedBodyPart(avatarSource).andSender(user).andReplyTo(email);
        }

        final PreRenderedMailNotificationQueueItem mailQueueItem = mailBuilder.andContext(contexts).build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Sends a quiz reminder for one answer record. The address comes from the linked student's
     * profile when there is one, otherwise from the address stored on the record.
     */
    public void sendRemind(Answer data, ConfluenceUser author, String descriptionHtml, AbstractPage page) {
        String userMail = data.getStudent() == null ? data.getEmail() : data.getStudent().getEmail();
        if (userMail == null) {
            return;
        }

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        // Unlike the other mails, no token is built here; the record's own URL is passed as the
        // link parameter.
        contexts.put("param", data.getUrl());
        contexts.put("author", author);
        contexts.put("page", page);
        // The description arrives as ready HTML under "textHtml", not as wiki text to render, so
        // no renderer is put in the context.
        contexts.put("textHtml", descriptionHtml);
        contexts.put("i18n", bean);

        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem.with(new DefaultUser("", "", userMail), "quiz-remind-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Sends a course reminder to an enrolled user. Both the recipient and the author are resolved
     * from stored user ids, and the locale follows the recipient.
     */
    public void sendCourseRemind(CourseStateEntity courseState, AbstractPage page, String descriptionHtml) throws Exception {
        UserEntity user = userEntityService.getUser(courseState.getUserId());
        ConfluenceUser userConf = getConfluenceUser(user);
        String userMail = getEmail(user, userConf);
        if (userMail == null) {
            return;
        }

        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(userConf));
        // The author is resolved the same way as the recipient, so for an external author it is
        // null.
        UserEntity authorEntity = userEntityService.getUser(courseState.getAuthor());
        ConfluenceUser author = getConfluenceUser(authorEntity);
        MailParams param = new MailParams(page.getId(), courseState.getUserId(), courseState.getAuthor(),
            user.getKey(), courseState.getID());
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", author);
        contexts.put("page", page);
        contexts.put("textHtml", descriptionHtml);
        contexts.put("i18n", bean);

        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.course.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem.with(new DefaultUser("", "", userMail), "quiz-course-reminder-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author == null ? "" : author.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Course counterpart of send. It uses the course subject key and template, and it has no
     * remind flag.
     */
    public void sendCourse(String userMail, String userKey, AbstractPage page, int userId, ConfluenceUser author, int authorId,
                           String description, int recordId, String dueDate) throws Exception {
        if (userMail == null) {
            return;
        }
        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();

        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(author));
        MailParams param = new MailParams(page.getId(), userId, authorId, userKey, recordId);
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", author);
        contexts.put("page", page);
        contexts.put("pageContext", new PageContext(page));
        contexts.put("text", description);
        contexts.put("i18n", bean);
        contexts.put("dueDate", dueDate);
        contexts.put("wikiStyleRenderer", wikiStyleRenderer);

        DataSource avatarSource = dataSourceFactory.getAvatar(author);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText("quiz.course.mail.test.title") + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem.with(new DefaultUser("", "", userMail), "quiz-course-invite-mail.vm", subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(author)
            .andReplyTo(author.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Shared body of both due-date notices. It resolves the recipient from the user id, stops when
     * no address is found, and otherwise builds the token from the chosen session or entity id.
     * The caller's keys pick the subject prefix and the template.
     */
    private void addDueDateUpdatedMailTask(int userId, Integer sessionId, int entityId, int entityAuthor, Page page, ConfluenceUser fromUser,
                                           DueDateChanges dueDateChanges, String subjectTitleKey, String htmlTemplateName) throws Exception {
        UserEntity toUserEntity = userEntityService.getUser(userId);
        ConfluenceUser toUser = getConfluenceUser(toUserEntity);
        String email = getEmail(toUserEntity, toUser);
        if (email == null) return;

        // The locale follows the person making the change, not the recipient.
        I18NBean bean = i18NBeanFactory.getI18NBean(localeManager.getLocale(fromUser));
        Map<String, Object> contexts = MacroUtils.defaultVelocityContext();
        MailParams param = new MailParams(page.getId(), userId, entityAuthor, toUserEntity.getKey(),
            getSessionId(sessionId, entityId));
        contexts.put("param", GeneralUtil.urlEncode(QuizEncrypter.encrypt(param)));
        contexts.put("author", fromUser);
        contexts.put("dueDateChanges", dueDateChanges);
        contexts.put("page", page);
        contexts.put("pageContext", new PageContext(page));
        contexts.put("i18n", bean);
        contexts.put("wikiStyleRenderer", wikiStyleRenderer);

        DataSource avatarSource = dataSourceFactory.getAvatar(fromUser);
        contexts.put("avatar", avatarSource.getName());

        String subject = bean.getText(subjectTitleKey) + " " + page.getTitle();

        final PreRenderedMailNotificationQueueItem mailQueueItem = PreRenderedMailNotificationQueueItem
            .with(new DefaultUser("", "", email), htmlTemplateName, subject)
            .andContext(contexts)
            .andRelatedBodyPart(avatarSource)
            .andSender(fromUser)
            .andReplyTo(fromUser.getEmail())
            .build();
        mailQueueItem.render();
        taskManager.addTask("mail", mailQueueItem);
    }

    /**
     * Returns sessionId when it is present and stateId otherwise. For example, (null, 15) gives 15
     * and (8, 15) gives 8.
     */
    private int getSessionId(Integer sessionId, Integer stateId) {
        return sessionId == null ? stateId : sessionId;
    }

    // Without a Confluence account the entity key is used as the address.
    private String getEmail(UserEntity user, ConfluenceUser userConf) {
        return userConf == null ? user.getKey() : userConf.getEmail();
    }

    /**
     * External users are never looked up and always yield null, which makes getEmail use their
     * entity key. Other users are found by key, and the result may still be null if no account has
     * that key.
     */
    private ConfluenceUser getConfluenceUser(UserEntity user) {
        return user.getExternal() ? null : userAccessor.getExistingUserByKey(new UserKey(user.getKey()));
    }
}
