/*
 * Creates quiz attempt records for participants, sends the messages that go with them, and
 * notifies authors and takers when an attempt is finished. Enrollment builds per-user record
 * parameters (internal user id, drawn question ids, due date), stores them through QuizService,
 * then sends mail, workbox items and reminders through createNotifications. Bulk enrollment stores
 * all records first and notifies on a separate thread inside a new transaction, while
 * single-record creation does both on the caller's thread. Completion notices reread the quiz
 * settings from the quiz page's macros through QuizMacroManager.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.ao.service.quiz.ReminderService;
import com.norvonex.confluence.quiz.entity.quiz.QuizFinishedStatus;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.mail.MailSender;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.workbox.WorkboxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizHelper {
    private static final Logger log = LoggerFactory.getLogger(QuizHelper.class);

    private QuizService quizService;
    private UserEntityService userEntityService;
    private DueDateHelper dueDateHelper;
    private MailSender mailSender;
    private WorkboxManager workboxManager;
    private UserAccessor userAccessor;
    private PageManager pageManager;
    private QuizMacroManager quizMacroManager;
    private ReminderService reminderService;

    /**
     * Used only to give enroll's background notification thread its own transaction.
     */
    private TransactionTemplate transactionTemplate;

    public QuizHelper(QuizService quizService, UserEntityService userEntityService, DueDateHelper dueDateHelper,
                      MailSender mailSender, WorkboxManager workboxManager, UserAccessor userAccessor, PageManager pageManager,
                      QuizMacroManager quizMacroManager, ReminderService reminderService, TransactionTemplate transactionTemplate) {
        this.quizService = quizService;
        this.userEntityService = userEntityService;
        this.dueDateHelper = dueDateHelper;
        this.mailSender = mailSender;
        this.workboxManager = workboxManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.quizMacroManager = quizMacroManager;
        this.reminderService = reminderService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * A participant whose getName() is null is passed on as a null user, so that participant gets
     * no workbox item. Questions are drawn separately for each participant before any record is
     * stored.
     */
    public void enroll(QuizParams params, List<AbstractPage> quizQuestions, List<ConfluenceUser> participants, Page quizPage, ConfluenceUser author) {
        List<RecordParams> recordParams = new ArrayList<>();
        for (ConfluenceUser participant : participants)
            recordParams.add(getRecordParams(params, quizQuestions, participant.getName() != null ? participant : null, participant.getKey().getStringValue(), participant.getEmail()));

        int authorId = userEntityService.getUserId(author.getKey().getStringValue());
        // The loop below pairs entities.get(i) with participants.get(i), so the returned list must
        // follow the participants' order.
        List<QuizStateEntity> entities = quizService.setTests(quizPage.getId(), authorId, params, recordParams);

        // Notifications are sent in the background, inside a separate transaction
        new Thread(new Runnable() {
            @Override
            public void run() {
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction() {
                        // The page is loaded again by id inside the new transaction instead of
                        // reusing quizPage, and enroll has already returned by this point.
                        Page page = pageManager.getPage(quizPage.getId());
                        for (int i = 0; i < participants.size(); i++) {
                            // Each participant has its own try, so one failed notification is
                            // logged and the others still go out.
                            try {
                                ConfluenceUser participant = participants.get(i);
                                createNotifications(entities.get(i), params, participant.getName() != null ? participant : null, participant.getKey().getStringValue(), participant.getEmail(), page, author, false);
                            } catch (Exception e) {
                                log.error("Failed to create quiz notification", e);
                            }
                        }
                        return null;
                    }
                });
            }
        }).start();
    }

    /**
     * Same as the full overload with no course: courseId and courseRecord are null.
     */
    public Integer createQuizRecord(QuizParams params, List<AbstractPage> quizQuestions, ConfluenceUser user, String userKey, String mail, String userName, Page quizPage, ConfluenceUser author, boolean isSelfEnrollment) throws Exception {
        return createQuizRecord(params, quizQuestions, user, userKey, mail, userName, quizPage, author, isSelfEnrollment, null, null);
    }

    /**
     * If a notification step throws, the exception reaches the caller even though the record is
     * already stored.
     */
    public Integer createQuizRecord(QuizParams params, List<AbstractPage> quizQuestions, ConfluenceUser user, String userKey, String mail, String userName, Page quizPage, ConfluenceUser author, boolean isSelfEnrollment, Long courseId, Integer courseRecord) throws Exception {
        QuizStateEntity entity = createRecord(params, quizQuestions, user, userKey, userName, quizPage, author, isSelfEnrollment, courseId, courseRecord);
        createNotifications(entity, params, user, userKey, mail, quizPage, author, isSelfEnrollment);

        return entity.getID();
    }

    /**
     * Clamps count and target on the passed params object itself. Example: 5 questions with count
     * 10 and target 8 become count 5 and target 5. Ids are drawn from a copy, so the caller's list
     * is untouched and no id repeats. With random off, the first count pages are taken in list
     * order. An empty list sets count to 0 and returns an empty list.
     */
    public List<Long> getQuestionsSet(QuizParams params, List<AbstractPage> quizQuestions) {
        Random random = new Random();
        params.setCount(Math.min(params.getCount(), quizQuestions.size()));
        params.setTarget(Math.min(params.getCount(), params.getTarget()));
        List<Searchable> pages = new ArrayList<>(quizQuestions);
        List<Long> questions = new ArrayList<>(params.getCount());
        while (questions.size() < params.getCount()) {
            int n = params.isRandom() ? random.nextInt(pages.size()) : 0;
            Long id = pages.get(n).getId();
            pages.remove(n);
            questions.add(id);
        }
        return questions;
    }

    public void notifyOnCompletion(QuizStateEntity entity) throws Exception {
        notifyOnCompletion(entity, new QuizFinishedStatus(entity, false, false));
    }

    public void notifyOnCompletion(QuizStateEntity entity, QuizFinishedStatus status) throws Exception {
        // Does nothing unless the record's status is 2.
        if (entity.getStatus() == 2) {
            Page quizPage = pageManager.getPage(entity.getQuizId());
            // A course page exists only when the record has a course id. Course attempts skip both
            // the answered mail to authors and the taker's completion mail.
            Page coursePage =  entity.getCourseId() != null ? pageManager.getPage(entity.getCourseId()) : null;
            QuizParams params = quizMacroManager.getQuizParams(quizPage);
            List<String> keys = params.getAuthorsKeys();

            UserEntity userEntity = userEntityService.getUser(entity.getUserId());
            String userKey = userEntity.getKey();
            ConfluenceUser student = null;
            String email;
            String name;
            // External users have no account, so their key serves as both address and display
            // name, and student stays null.
            if (userEntity.getExternal()) {
                email = userEntity.getKey();
                name = userEntity.getKey();
            } else {
                student = userAccessor.getUserByKey(new UserKey(userKey));
                email = student.getEmail();
                name = student.getFullName();
            }
            // Each key in the quiz's authors setting gets a waiting-review mail when review is
            // pending, and otherwise an answered mail only outside a course.
            for (String key : keys) {
                ConfluenceUser author = userAccessor.getUserByKey(new UserKey(key));
                if (status.isReview()) {
                    mailSender.sendWaitingReviewAuthors(name, email, student, author, quizPage, entity, coursePage);
                    continue;
                }
                if (coursePage == null) {
                    mailSender.sendAnsweredAuthors(name, email, student, author, quizPage, entity.getUserId(), entity.getID(),
                            entity.getStartDate(), entity.getTotal(), entity.getTarget(), entity.getCorrect(), status);
                }
            }

            // The author for this mail is the record's stored author id, not the authors setting
            // list.
            if (!params.isDisableUserNotification() && coursePage == null && !status.isReview()) {
                UserEntity authorEntity = userEntityService.getUser(entity.getAuthor());
                ConfluenceUser author = userAccessor.getUserByKey(new UserKey(authorEntity.getKey()));
                mailSender.sendCompleted(email, userKey, quizPage, entity, student, author, params);
            }
        }
    }

    /**
     * Stores one record through setTest, passing the course fields unchanged.
     */
    private QuizStateEntity createRecord(QuizParams params, List<AbstractPage> quizQuestions,
                                  ConfluenceUser user, String userKey, String userName, Page quizPage, ConfluenceUser author, boolean isSelfEnrollment, Long courseId, Integer courseRecord) {
        int authorId = userEntityService.getUserId(author.getKey().getStringValue());
        RecordParams recordParams = getRecordParams(params, quizQuestions, user, userKey, userName);
        return quizService.setTest(recordParams.userId, quizPage.getId(), authorId, recordParams.questions, params, recordParams.dueDate, isSelfEnrollment, courseId, courseRecord);
    }

    /**
     * mail must not be null, because isEmpty is called on it at the end.
     */
    private void createNotifications(QuizStateEntity entity, QuizParams params,
                                     ConfluenceUser user, String userKey, String mail, Page quizPage, ConfluenceUser author, boolean isSelfEnrollment) throws Exception {
        boolean anonymousEmailConfirmation = params.isAnonymousConfirmation() || params.isAnonymous();
        // && binds tighter than ||, so an author-driven enrollment always mails. Self-enrollment
        // needs an address and either take notifications enabled, or a null user on a quiz with
        // both anonymous flags off. Example: self-enrollment with an address, take notification
        // disabled, flags off and user null sends the mail.
        if (!isSelfEnrollment || !mail.isEmpty() && (!params.isDisableTakeNotification() || !anonymousEmailConfirmation && user == null)) {
            String formattedDueDate = dueDateHelper.formatDueDate(entity.getDueDate(), user);
            mailSender.send(mail, userKey, quizPage, entity.getUserId(), author, entity.getAuthor(), params.getDesc(), entity.getID(), isSelfEnrollment, formattedDueDate);
        }

        // Workbox items need an account, and self-enrolled users get none.
        if (user != null && !isSelfEnrollment) {
            workboxManager.addQuizNotification(user, author, quizPage, entity.getUserId(), entity.getAuthor(), entity.getID(), params.getDesc());
        }

        // Reminders are scheduled only for records with a non-empty address.
        if (!mail.isEmpty()) {
            reminderService.setQuizReminders(params, entity);
        }
    }

    /**
     * Calling this also clamps count and target on params through getQuestionsSet.
     */
    private RecordParams getRecordParams(QuizParams params, List<AbstractPage> quizQuestions,
                                         ConfluenceUser user, String userKey, String userName) {
        int userId = userEntityService.getUserId(userKey, userName);
        List<Long> questions = getQuestionsSet(params, quizQuestions);
        Long dueDate = dueDateHelper.getUserDueDate(user, params.getDueDate());
        return new RecordParams(userId, questions, dueDate);
    }

    /**
     * Holds one participant's values before the record is stored. createRecord reads the fields
     * directly, and enroll passes whole instances to setTests.
     */
    public class RecordParams{
        private int userId;
        private List<Long> questions;
        private Long dueDate;

        public RecordParams(int userId, List<Long> questions, Long dueDate) {
            this.userId = userId;
            this.questions = questions;
            this.dueDate = dueDate;
        }

        public int getUserId() {
            return userId;
        }

        public List<Long> getQuestions() {
            return questions;
        }

        public Long getDueDate() {
            return dueDate;
        }
    }
}
