/*
 * Exercises the plugin's scheduled jobs, outgoing mails and workbox entries on the host that
 * Learning starts. Jobs are triggered through the host's job-run URL, and each run is judged by
 * its HTTP status together with the number of mails the host has captured. Because every test adds
 * mail to one shared, growing list, a test records the count before acting and reads mails by
 * offset from it. Enrolments, reminder times and mail sending are done directly through plugin
 * services inside Learning.call, not through REST.
 */
package com.norvonex.confluence.quiz;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.quiz.QuizFinishedStatus;
import com.norvonex.confluence.quiz.mail.MailSender;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.QuizResultsHelper;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.quiz.Learning.bean;
import static com.norvonex.confluence.quiz.Learning.call;
import static com.norvonex.confluence.quiz.Learning.enrol;
import static com.norvonex.confluence.quiz.Learning.enrolCourse;
import static com.norvonex.confluence.quiz.Learning.page;
import static com.norvonex.confluence.quiz.Learning.qsd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled jobs, the mails and the workbox. */
class JobsTest {
    static TestHost host;
    /**
     * The plain page used as the first module of every course built here.
     */
    static long lesson;

    @BeforeAll
    static void start() throws Exception {
        // Must run first, because it sets the host and plugin that bean, call and the other
        // Learning helpers use.
        Learning.start();
        host = Learning.host;
        host.space("alice", "JOB");
        lesson = host.page("alice", "JOB", "Lesson", "<p>Read this.</p>");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Answers the status and the mail count after the run in one string, such as "200 7". One
     * assertEquals then covers both, and a refused run shows an unchanged count.
     */
    static String run(String user, String job) throws Exception {
        return host.get(user, "/admin/scheduledjobs/run?key=" + job).status() + " " + host.mails().size();
    }

    /** A quiz reminder before its due date and a course reminder a day after enrolment are mailed once, when due. */
    @Test
    void remindersAreMailed() throws Exception {
        // The quiz is due tomorrow with a reminder setting of 3, so the first job run already
        // finds its reminder due. Index 0 is the quiz id; the question ids are not needed.
        long quiz = Learning.quiz("JOB", "Due soon", "<ac:parameter ac:name=\"count\">1</ac:parameter><ac:parameter ac:name=\"due-date\">"
                + LocalDate.now().plusDays(1) + "</ac:parameter><ac:parameter ac:name=\"duedate-reminder\">3</ac:parameter>"
                + "<ac:parameter ac:name=\"duedate-reminder-msg\">Finish it soon</ac:parameter>")[0];
        enrol(quiz, "bob");
        long course = Learning.course("JOB", "Slow course", lesson, 0);
        // The course reminder follows carol's enrolment and is not due on the first run.
        Learning.rest("alice", "course/settings/reminder-days", Map.of("courseId", course, "value", 1));
        Learning.rest("alice", "course/settings/reminder-desc", Map.of("courseId", course, "value", "Keep going"));
        enrolCourse(course, "carol");
        int before = host.mails().size();
        // A run by alice is refused, and no mail is sent.
        assertEquals("403 " + before, run("alice", "sendRemindersJobConfig"));
        assertEquals("200 " + (before + 1), run("admin", "sendRemindersJobConfig"), "only the quiz reminder is due");
        // Moves every stored reminder time back by 86_400_000 ms, one day, as if a day had passed.
        // The test expects the course reminder to fall due from this, so its time is among these
        // rows.
        call(() -> {
            for (QuizReminder reminder : bean(ActiveObjects.class).find(QuizReminder.class)) {
                reminder.setTime(reminder.getTime() - 86_400_000L);
                reminder.save();
            }
            return null;
        });
        assertEquals("200 " + (before + 2), run("admin", "sendRemindersJobConfig"), "a day later the course reminder is due");
        // A fourth run adds no mail, which shows a reminder is not sent twice.
        assertEquals("200 " + (before + 2), run("admin", "sendRemindersJobConfig"), "each is sent once");
        List<String> mails = host.mails();
        // The quiz reminder is the first mail after before, and it links to the quiz through a qsd
        // parameter.
        assertTrue(mails.get(before).contains("Subject: Quiz: Due soon") && mails.get(before).contains("<p>Finish it soon</p>")
                && mails.get(before).contains("href=\"/quiz/test/view.action?qsd="), mails.get(before));
        // The course reminder goes to carol, whose address is on the mail's first line.
        assertTrue(mails.get(before + 1).contains("Subject: Course: Slow course") && mails.get(before + 1).contains("<p>Keep going</p>")
                && mails.get(before + 1).startsWith("To: carol@example.com"), mails.get(before + 1));
    }

    /** The overdue update stores the overdue status of course enrolments past their due date, with its history. */
    @Test
    void overdueCourseEnrolmentsAreMarked() throws Exception {
        long course = Learning.course("JOB", "Past course", lesson, 0);
        // Yesterday's due date makes the enrolment overdue as soon as it exists.
        Learning.rest("alice", "course/settings/due-date", Map.of("courseId", course, "value", LocalDate.now().minusDays(1).toString()));
        enrolCourse(course, "bob");
        // Status and history are read through the service as one string, before and after the job,
        // for comparison.
        String before = call(() -> {
            CourseStateEntity state = bean(CourseStateEntityService.class).getActualStates(course, "key-bob")[0];
            return state.getStatus() + " " + state.getStatusHistory();
        });
        assertEquals("0 0", before);
        // The update job sends no mail; only the stored status changes.
        assertEquals("200 " + host.mails().size(), run("admin", "updateEnrollDueDateJobConfig"));
        String after = call(() -> {
            CourseStateEntity state = bean(CourseStateEntityService.class).getActualStates(course, "key-bob")[0];
            return state.getStatus() + " " + state.getStatusHistory();
        });
        // The status becomes 4, and the history gains an entry of "4:" with digits ahead of the
        // earlier 0.
        assertTrue(after.matches("4 4:\\d+,0"), after);
    }

    /** Enrolments put a quiz and a course item into the learner's workbox, whose links open them. */
    @Test
    void workboxItems() throws Exception {
        long quiz = Learning.quiz("JOB", "Boxed quiz", "<ac:parameter ac:name=\"count\">1</ac:parameter>")[0];
        enrol(quiz, "carol");
        enrolCourse(Learning.course("JOB", "Boxed course", lesson, 0), "carol");
        JsonNode items = TestHost.check(host.get("carol", "/rest/mywork/1/notification")).json();
        String all = items.toString();
        // Both the quiz and the course entries must appear, each under its own application id.
        assertTrue(all.contains("\"application\":\"com.norvonex.confluence.quiz.workbox\",\"entity\":\"quiz\"")
                && all.contains("\"application\":\"com.norvonex.confluence.quiz.course.workbox\",\"entity\":\"course\""), all);
        for (JsonNode item : items) {
            String url = item.path("itemUrl").asText();
            // Each item URL is cut to the part from /quiz/ on, so it can be fetched as carol on
            // the test host. The page must show the item's title.
            String html = page("carol", url.substring(url.indexOf("/quiz/")));
            assertTrue(html.contains(item.path("itemTitle").asText()), html);
        }
        // Items are per learner; bob, not enrolled here, sees none of them.
        assertTrue(!TestHost.check(host.get("bob", "/rest/mywork/1/notification")).body().contains("Boxed"));
    }

    /** The twelve mails, each with its subject and what its template shows. */
    @Test
    void twelveMails() throws Exception {
        // With show-answers true, the completion mail can link to the result.
        long quiz = Learning.quiz("JOB", "Mail quiz", "<ac:parameter ac:name=\"count\">1</ac:parameter><ac:parameter ac:name=\"show-answers\">true</ac:parameter>")[0];
        // Quiz and course enrolment each send one mail before the count is taken. That makes them
        // the two mails just before before.
        String link = enrol(quiz, "bob");
        long course = Learning.course("JOB", "Mail course", lesson, 0);
        enrolCourse(course, "bob");
        int before = host.mails().size();
        // Calls ten senders directly. Together with the two enrolment mails they make the twelve
        // checked below, in the order sent.
        call(() -> {
            MailSender sender = bean(MailSender.class);
            ConfluenceUser alice = host.host.users().getUserByName("alice");
            ConfluenceUser bob = host.host.users().getUserByName("bob");
            Page quizPage = host.host.contents().getPage(quiz);
            Page coursePage = host.host.contents().getPage(course);
            QuizStateEntity state = bean(QuizService.class).getUserActualStates("key-bob", quiz).get(0);
            CourseEnrollWrapper enrolment = new CourseEnrollWrapper(bean(CourseStateEntityService.class).getActualStates(course, "key-bob")[0]);
            DueDateChanges changes = new DueDateChanges("Jan 1, 2030", "Feb 1, 2030");
            sender.sendAttemptsAdded(state, quizPage, alice, 2);
            sender.sendDueDateUpdated(state, quizPage, alice, changes);
            sender.sendCourseDueDateUpdated(enrolment, coursePage, alice, changes);
            sender.sendReviewed("bob@example.com", "key-bob", quizPage, alice, state, 0, null, bean(QuizMacroManager.class).getQuizParams(quizPage));
            sender.sendCompleted("bob@example.com", "key-bob", quizPage, state, bob, alice, bean(QuizMacroManager.class).getQuizParams(quizPage));
            sender.sendReviewedAuthors("Bob Baker", host.host.users().getUserByName("carol"), alice, quizPage, state, 0, null);
            sender.sendAnsweredAuthors("Bob Baker", "bob@example.com", bob, alice, quizPage, state.getUserId(), state.getID(), 5L, 1, 1, 0,
                    new QuizFinishedStatus(state, true, false));
            sender.sendWaitingReviewAuthors("Bob Baker", "bob@example.com", bob, alice, quizPage, state, null);
            sender.sendRemind(bean(QuizResultsHelper.class).getAnswers(List.of(state), true, true).getAllAnswers().get(0), alice, "<p>Soon</p>", quizPage);
            sender.sendCourseRemind(enrolment.getEntity(), coursePage, "<p>Go on</p>");
            return null;
        });
        // Starts two back to take in the enrolment mails. Ten then follow from the direct calls.
        List<String> mails = host.mails().subList(before - 2, before + 10);
        // Each row's first entry is the expected subject, and every entry must appear in the mail
        // at the same index.
        String[][] expected = {
                {"Quiz: Mail quiz", "Alice Archer: invites you to take a quiz.", "/quiz/test/view.action?qsd=" + qsd(link)},
                {"Course: Mail course", "invites you to a course.", "<p>Welcome</p>"},
                {"Quiz: Mail quiz", "added attempts: <span class=\"mail-attempts\">2</span>", "/quiz/test/view.action?qsd="},
                {"Quiz: Mail quiz", "<del>Jan 1, 2030</del> <ins>Feb 1, 2030</ins>", "/quiz/test/view.action?qsd="},
                {"Course: Mail course", "<del>Jan 1, 2030</del> <ins>Feb 1, 2030</ins>", "/quiz/course/view.action?qsd="},
                {"Quiz: Mail quiz", "reviewed your answers.", "0 / 1"},
                {"Quiz: Mail quiz", "You completed the quiz.", "Your result</a>"},
                {"Quiz: Mail quiz", "Carol Clark: reviewed the answers of Bob Baker", "/quiz/test/review.action?qid=" + quiz},
                {"Quiz: Mail quiz", "Bob Baker: completed the quiz. (time is up)", "0% (0 / 1"},
                {"Quiz: Mail quiz", "answers wait for your review:", "/quiz/test/review.action?qid=" + quiz},
                {"Quiz: Mail quiz", "reminds you of this quiz.", "<p>Soon</p>"},
                {"Course: Mail course", "reminds you of this course.", "<p>Go on</p>"}};
        for (int i = 0; i < 12; i++) {
            String mail = mails.get(i);
            for (String part : expected[i]) {
                // The message names the mail's index and the missing part, so a failure shows
                // which mail diverged.
                assertTrue(mail.contains(part) && mail.contains("Subject: " + expected[i][0]), i + ": " + part + " in " + mail);
            }
        }
    }
}
