/*
 * Sends reminder emails to users who have not finished a quiz or course. Manual reminders go out
 * at once with one message. Queued quiz and course reminders are fetched from ReminderDao in
 * batches, mailed, and removed one by one. Each processing run creates its own caches, so rendered
 * messages and looked-up pages are reused within that run only.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.norvonex.confluence.quiz.ao.dao.ReminderDao;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;
import com.norvonex.confluence.quiz.mail.MailSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReminderController {

    private static final Logger log = LoggerFactory.getLogger(ReminderController.class);

    /**
     * Batch size for each DAO fetch; a batch of exactly this size is read as a sign that more may
     * be waiting.
     */
    private static final int LIMIT = 500;

    private ReminderDao reminderDao;
    private QuizService quizService;
    private CourseStateEntityService courseStateEntityService;
    private CourseSettingsService courseSettingsService;
    private QuizResultsHelper resultsHelper;
    private QuizMacroManager macroManager;
    private MailSender mailSender;
    private WikiStyleRenderer wikiStyleRenderer;
    private PageManager pageManager;

    public ReminderController(ReminderDao reminderDao, QuizService quizService, CourseStateEntityService courseStateEntityService,
                              CourseSettingsService courseSettingsService, QuizMacroManager macroManager, MailSender mailSender,
                              WikiStyleRenderer wikiStyleRenderer, QuizResultsHelper resultsHelper, PageManager pageManager) {
        this.reminderDao = reminderDao;
        this.quizService = quizService;
        this.courseStateEntityService = courseStateEntityService;
        this.courseSettingsService = courseSettingsService;
        this.macroManager = macroManager;
        this.mailSender = mailSender;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.resultsHelper = resultsHelper;
        this.pageManager = pageManager;
    }

    /**
     * The message is rendered once against the given page, and the same HTML goes to every
     * incomplete answer with the caller as author.
     */
    public void sendReminders(List<QuizStateEntity> entities, ConfluenceUser author, String message, Page page) {
        QuizResultsHelper.Answers answers = getAnswers(entities);
        String messageHtml = convertWiki(page, message);
        for (Answer answer : answers.getIncompleteAnswers()) {
            mailSender.sendRemind(answer, author, messageHtml, page);
        }
    }

    /**
     * A reminder is removed only after mails to all its incomplete answers are sent; if sending or
     * message lookup throws, the exception leaves the method and remove is not reached for that
     * reminder.
     */
    public void processQuizReminders() {
        QuizReminderMessageCacheManager quizReminderMessageCacheManager = new QuizReminderMessageCacheManager();
        List<QuizReminder> reminders;
        // Reminders are fetched in batches until a batch comes back smaller than the limit
        do {
            reminders = reminderDao.findQuizReminders(LIMIT);
            for (QuizReminder reminder : reminders) {
                List<QuizStateEntity> entities = quizService.findAttempts(reminder.getStateId());
                QuizResultsHelper.Answers answers = getAnswers(entities);
                for (Answer answer : answers.getIncompleteAnswers()) {
                    String message = quizReminderMessageCacheManager.get(answer, reminder.getType());
                    // Here each mail names the answer's own author and quiz page, unlike
                    // sendReminders, where one author and page apply to all.
                    mailSender.sendRemind(answer, answer.getAuthor(), message, answer.getQuizPage());
                }
                reminderDao.remove(reminder);
            }
        } while (reminders.size() == LIMIT);
    }

    /**
     * Unlike quiz reminders, send failures here are logged and the reminder is still removed; a
     * reminder whose page is missing or deleted, or whose state has no unfinished entry, is
     * removed without any mail.
     */
    public void processCourseReminders() {
        CourseMailInfoCacheManager courseMailInfoCacheManager = new CourseMailInfoCacheManager();
        List<QuizReminder> reminders;
        do {
            reminders = reminderDao.findCourseReminders(LIMIT);
            for (QuizReminder reminder : reminders) {
                // The reminder's quiz id is the value the cache looks up as a page id.
                CourseMailInfoCacheManager.CourseMailInfo courseMailInfo = courseMailInfoCacheManager.get(reminder.getQuizId());
                courseMailInfo.getPage().ifPresent(page ->
                        courseStateEntityService.getUnfinishedState(reminder.getStateId()).ifPresent(entity -> {
                            try {
                                mailSender.sendCourseRemind(entity, page, courseMailInfo.getText());
                            } catch (Exception e) {
                                log.error("Failed to send course reminder", e);
                            }
                        })
                );
                reminderDao.remove(reminder);
            }
        } while (reminders.size() == LIMIT);
    }

    private class QuizReminderMessageCacheManager {

        private static final int ENROLLMENT_TYPE = 0;
        private static final int DUE_DATE_TYPE = 1;

        private Map<String, String> messageCache = new HashMap<>();
        private Map<Long, QuizParams> quizParamsCache = new HashMap<>();

        /**
         * The first answer seen for a key decides which quiz page context renders the message;
         * later answers with the same quiz id and type get that cached HTML.
         */
        private String get(Answer answer, Integer reminderType) {
            String key = getKey(answer, reminderType);
            if (!messageCache.containsKey(key)) {
                String message = getMessage(answer.getQuizId(), reminderType);
                messageCache.put(key, wikiStyleRenderer.convertWikiToXHtml(answer.getQuizPage().toPageContext(), message));
            }
            return messageCache.get(key);
        }

        private String getKey(Answer answer, Integer reminderType) {
            // Quiz 42 with type 1 gives key 42_1, so enrollment and due date messages for one quiz
            // are cached apart.
            return answer.getQuizId() + "_" + reminderType;
        }

        private String getMessage(Long quizId, Integer reminderType) {
            // Quiz params are cached by quiz id, so both reminder types of one quiz share a single
            // macro lookup.
            QuizParams quizParams = quizParamsCache.computeIfAbsent(quizId, macroManager::getQuizParams);
            if (reminderType == ENROLLMENT_TYPE) {
                return quizParams.getEnrollmentReminderMsg();
            }
            if (reminderType == DUE_DATE_TYPE) {
                return quizParams.getDueDateReminderMsg();
            }
            // Any type other than 0 or 1 throws; nothing in processQuizReminders catches it, so it
            // ends that whole run.
            throw new RuntimeException("WRONG QUIZ REMINDER TYPE!");
        }
    }

    private class CourseMailInfoCacheManager {

        /**
         * Shared placeholder for missing or deleted pages; its null page makes getPage empty, so
         * no course mail goes out.
         */
        private final CourseMailInfo EMPTY_COURSE_MAIL_INFO = new CourseMailInfo(null, "");

        private Map<Long, CourseMailInfo> cache = new HashMap<>();

        /**
         * Every result, including the placeholder, is cached, so a missing page is looked up only
         * once per run; settings are fetched or created only for live pages.
         */
        private CourseMailInfo get(Long courseId) {
            if (!cache.containsKey(courseId)) {
                Page page = pageManager.getPage(courseId);
                CourseMailInfo courseMailInfo;
                if (page == null || page.isDeleted()) {
                    courseMailInfo = EMPTY_COURSE_MAIL_INFO;
                } else {
                    CourseSettings settings = courseSettingsService.getOrCreate(courseId);
                    String messageHtml = convertWiki(page, settings.getReminderDesc());
                    courseMailInfo = new CourseMailInfo(page, messageHtml);
                }
                cache.put(courseId, courseMailInfo);
                return courseMailInfo;
            } else {
                return cache.get(courseId);
            }
        }

        private class CourseMailInfo {
            private AbstractPage page;
            private String text;

            private CourseMailInfo(AbstractPage page, String text) {
                this.page = page;
                this.text = text;
            }

            private Optional<AbstractPage> getPage() {
                return Optional.ofNullable(page);
            }

            private String getText() {
                return text;
            }
        }
    }

    private String convertWiki(Page page, String text) {
        // Null text yields an empty string without calling the renderer, so a course with no
        // reminder text still gets an empty body rather than an error.
        return text == null ? "" : wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), text);
    }

    private QuizResultsHelper.Answers getAnswers(List<QuizStateEntity> entities) {
        return resultsHelper.getAnswers(entities, true, true);
    }
}
