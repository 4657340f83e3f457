package com.norvonex.confluence.quiz;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.mail.MailSender;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.QuizHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.workbox.WorkboxManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Plugin;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The learner's side of the tests of 005: quizzes with questions, enrolments, mail links and answers. */
class Learning {
    static TestHost host;
    static Plugin plugin;

    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        // The helpers below reach beans and run work through the first plugin of the host, so
        // start must run before any of them.
        plugin = host.host.plugins().get(0);
    }

    static <T> T bean(Class<T> type) {
        return plugin.getContext().getBean(type);
    }

    static <T> T call(java.util.concurrent.Callable<T> work) throws Exception {
        return plugin.call(work);
    }

    /** POSTs the form to the plugin's REST as the user; answers the body. */
    static String rest(String user, String path, Map<String, ?> form) throws Exception {
        return TestHost.check(host.post(user, "/rest/quiz/1.0/" + path, form)).body();
    }

    /** A quiz by alice with two questions of the question blueprint ("The correct answer" is right); answers its id and theirs. */
    static long[] quiz(String space, String title, String settings) throws Exception {
        long quiz = host.page("alice", space, title, "<ac:structured-macro ac:name=\"quiz-settings\">"
                + "<ac:parameter ac:name=\"authors\">key-alice</ac:parameter>" + settings + "</ac:structured-macro>");
        // Index 0 holds the quiz page, and indexes 1 and 2 hold its two questions in the order
        // they were created.
        long[] ids = {quiz, 0, 0};
        for (int i = 1; i <= 2; i++) {
            // The quizid context ties each question made from the blueprint to this quiz page.
            ids[i] = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                    Map.of("spaceKey", space, "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:question-blueprint",
                            "title", title + " question " + i, "context", Map.of("quizid", String.valueOf(quiz))))).json().path("id").asLong();
        }
        return ids;
    }

    /** Alice enrols the user in the quiz (as the enrolment REST does); answers the link of the invitation mail. */
    static String enrol(long quiz, String user) throws Exception {
        // Runs inside the plugin so that its beans and the host's users resolve. Only the
        // invitation link leaves this method, not the record.
        plugin.call(() -> {
            ConfluenceUser learner = host.host.users().getUserByName(user);
            ConfluenceUser alice = host.host.users().getUserByName("alice");
            Page page = host.host.contents().getPage(quiz);
            List<AbstractPage> questions = bean(ConfluenceContentSearcher.class).findStructuredQuestions(quiz, alice).getQuestions();
            return bean(QuizHelper.class).createQuizRecord(bean(QuizMacroManager.class).getQuizParams(page),
                    questions, learner, learner.getKey().getStringValue(), learner.getEmail(), learner.getName(), page, alice, false);
        });
        return link(user + "@example.com", "/quiz/test/view.action");
    }

    /** The link to the path in the newest mail to the address. */
    static String link(String address, String path) throws Exception {
        List<String> mails = host.mails();
        // Walks back from the end so the newest matching mail wins. An older invitation of the
        // same user to another quiz is passed over.
        for (int i = mails.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("href=\"(" + Pattern.quote(path) + "\\?[^\"]+)\"").matcher(mails.get(i));
            // The recipient is read from the first line of the mail, so a link sent to another
            // address never matches.
            if (mails.get(i).split("\n")[0].contains(address) && m.find()) {
                // The mail body escapes & as &amp;. Unescaping it lets the link be requested as it
                // is.
                return m.group(1).replace("&amp;", "&");
            }
        }
        throw new AssertionError("no mail to " + address + " with " + path);
    }

    /**
     * Answers the text after "qsd=" up to the next & or the end, still URL-encoded:
     * "/quiz/test/view.action?qsd=XYZ&a=1" gives "XYZ".
     */
    static String qsd(String link) {
        return link.substring(link.indexOf("qsd=") + 4).split("&")[0];
    }

    static String page(String user, String path) throws Exception {
        return TestHost.check(host.get(user, path)).body();
    }

    /**
     * Matches only the first field of the name whose value attribute directly follows its name
     * attribute.
     */
    static String value(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), name + " in " + html);
        return m.group(1);
    }

    /** Opens the next question and answers it with the option of the label, as its answer form does. */
    static String answer(String user, String qsd, String label) throws Exception {
        String html = page(user, "/quiz/test/question.action?qsd=" + qsd);
        // The markup before the first answer input lands in options[0], so option i is answer i -
        // 1. A label found in options[2] sends 1.
        String[] options = html.split("<input class=\"quiz-answer\"");
        // Stays -1 if no option has the label. If several options have it, the last one wins.
        int index = -1;
        for (int i = 1; i < options.length; i++) {
            if (options[i].contains(label)) {
                index = i - 1;
            }
        }
        // Sends the hidden fields of the question form back, as the form would.
        rest(user, "service/answer", Map.of("param", value(html, "param"), "pid", value(html, "pid"), "attempt", value(html, "attempt"),
                "started", value(html, "started"), "isAutoCheckedFreeText", "false", "answers", index));
        return html;
    }

    /** A course by alice, of the blueprint, with the lesson and the quiz (if not 0) as modules of its first section, through the course REST. */
    static long course(String space, String title, long lesson, long quiz) throws Exception {
        long course = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", space, "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:course-blueprint",
                        "title", title, "context", Map.of("desc", "Learn *Java*")))).json().path("id").asLong();
        // All modules go into the first data-section found on the new course page.
        Matcher section = Pattern.compile("data-section=\"(\\d+)\"").matcher(host.get("alice", "/pages/viewpage.action?pageId=" + course).body());
        assertTrue(section.find());
        // With quiz 0 only the lesson is added. Otherwise the lesson is added first, so it comes
        // before the quiz.
        for (long module : quiz == 0 ? new long[] {lesson} : new long[] {lesson, quiz}) {
            // The quiz module is sent with type 1 and the lesson with type 0.
            rest("alice", "course/module/add", Map.of("courseId", course, "pageId", module, "type", module == quiz ? 1 : 0, "sectionId", section.group(1)));
        }
        return course;
    }

    /** Alice enrols the user and the course mail is sent (as the enrolment REST does); answers the mail's link. */
    static String enrolCourse(long course, String user) throws Exception {
        call(() -> {
            ConfluenceUser learner = host.host.users().getUserByName(user);
            ConfluenceUser alice = host.host.users().getUserByName("alice");
            // Enrolling one learner gives exactly one state. Its id and user id tie the mail and
            // the workbox notice to this enrolment.
            CourseStateEntity state = bean(CourseStateEntityService.class).enroll(course, List.of(learner), "key-alice").get(0);
            AbstractPage page = host.host.contents().getPage(course);
            bean(MailSender.class).sendCourse(learner.getEmail(), learner.getKey().getStringValue(), page, state.getUserId(), alice,
                    bean(UserEntityService.class).getUserId("key-alice"), "Welcome", state.getID(), "");
            bean(WorkboxManager.class).addCourseNotification(learner, alice, page, state.getUserId(), state.getAuthor(), state.getID(), "Welcome");
            return null;
        });
        return link(user + "@example.com", "/quiz/course/view.action");
    }

}
