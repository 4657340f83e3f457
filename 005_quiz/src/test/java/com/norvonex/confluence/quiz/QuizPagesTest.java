package com.norvonex.confluence.quiz;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.QuizHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The learner's quiz pages, reached from the link of the invitation mail, and the reviewer's pages. */
class QuizPagesTest {
    static TestHost host;
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        plugin = host.host.plugins().get(0);
        host.space("alice", "QZ");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A quiz by alice with two questions of the question blueprint ("The correct answer" is right); answers its id and theirs. */
    static long[] quiz(String title, String settings) throws Exception {
        long quiz = host.page("alice", "QZ", title, "<ac:structured-macro ac:name=\"quiz-settings\">"
                + "<ac:parameter ac:name=\"authors\">key-alice</ac:parameter>" + settings + "</ac:structured-macro>");
        long[] ids = {quiz, 0, 0};
        for (int i = 1; i <= 2; i++) {
            ids[i] = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                    Map.of("spaceKey", "QZ", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:question-blueprint",
                            "title", title + " question " + i, "context", Map.of("quizid", String.valueOf(quiz))))).json().path("id").asLong();
        }
        return ids;
    }

    /** Alice enrols the user in the quiz (as the enrolment REST does); answers the link of the invitation mail. */
    static String enrol(long quiz, String user) throws Exception {
        plugin.call(() -> {
            ConfluenceUser learner = host.host.users().getUserByName(user);
            ConfluenceUser alice = host.host.users().getUserByName("alice");
            Page page = host.host.contents().getPage(quiz);
            List<AbstractPage> questions = plugin.getContext().getBean(ConfluenceContentSearcher.class).findStructuredQuestions(quiz, alice).getQuestions();
            return plugin.getContext().getBean(QuizHelper.class).createQuizRecord(plugin.getContext().getBean(QuizMacroManager.class).getQuizParams(page),
                    questions, learner, learner.getKey().getStringValue(), learner.getEmail(), learner.getName(), page, alice, false);
        });
        return link(user + "@example.com", "/quiz/test/view.action");
    }

    /** The link to the path in the newest mail to the address. */
    static String link(String address, String path) throws Exception {
        List<String> mails = host.mails();
        for (int i = mails.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("href=\"(" + Pattern.quote(path) + "\\?[^\"]+)\"").matcher(mails.get(i));
            if (mails.get(i).split("\n")[0].contains(address) && m.find()) {
                return m.group(1).replace("&amp;", "&");
            }
        }
        throw new AssertionError("no mail to " + address + " with " + path);
    }

    static String qsd(String link) {
        return link.substring(link.indexOf("qsd=") + 4).split("&")[0];
    }

    static String page(String user, String path) throws Exception {
        return TestHost.check(host.get(user, path)).body();
    }

    static String value(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), name + " in " + html);
        return m.group(1);
    }

    /** Opens the next question and answers it with the option of the label, as the answer form sends it. */
    static String answer(String user, String qsd, String label) throws Exception {
        String html = page(user, "/quiz/test/question.action?qsd=" + qsd);
        String[] options = html.split("<input class=\"quiz-answer\"");
        int index = -1;
        for (int i = 1; i < options.length; i++) {
            if (options[i].contains(label)) {
                index = i - 1;
            }
        }
        MailParams p = QuizEncrypter.decrypt(URLDecoder.decode(qsd, StandardCharsets.UTF_8));
        long pid = Long.parseLong(value(html, "pid"));
        long attempt = Long.parseLong(value(html, "attempt"));
        long started = Long.parseLong(value(html, "started"));
        String shown = String.valueOf(index);
        plugin.call(() -> {
            QuizStateEntity state = plugin.getContext().getBean(QuizService.class).saveAnswer(p.getUid(), p.getQid(), p.getAid(), pid, attempt,
                    List.of(shown), p.getRid(), started, false).getLeft();
            plugin.getContext().getBean(QuizHelper.class).notifyOnCompletion(state);
            return null;
        });
        return html;
    }

    /** A6, A7: bob's link starts the quiz (no start page), each question hides which option is right, the score page ends it. */
    @Test
    void takeQuizFromMailLink() throws Exception {
        long[] quiz = quiz("Java", "<ac:parameter ac:name=\"count\">2</ac:parameter><ac:parameter ac:name=\"target\">2</ac:parameter>"
                + "<ac:parameter ac:name=\"attempts\">1</ac:parameter><ac:parameter ac:name=\"skip-start-page\">true</ac:parameter>");
        String link = enrol(quiz[0], "bob");
        String html = page("bob", link);
        assertTrue(html.contains("class=\"quiz\" data-quiz=\"" + quiz[0] + "\" data-status=\"1\""), html);
        String question = answer("bob", qsd(link), "The correct answer");
        assertTrue(question.contains("The correct answer") && question.contains("data-processed") && !question.contains("checked"), question);
        answer("bob", qsd(link), "A wrong answer");
        html = page("bob", link);
        assertTrue(html.contains("class=\"quiz-score\"") && html.contains("1 / 2") && html.contains("No attempts left."), html);
        assertTrue(page("bob", "/quiz/test/answers.action?qsd=" + qsd(link)).contains("quiz-none"), "answers are shown only with show-answers");
    }

    /** A6: a quiz with a start page waits for the start; one past its due date is overdue. */
    @Test
    void startPageAndOverdue() throws Exception {
        String html = page("carol", enrol(quiz("Start", "<ac:parameter ac:name=\"count\">1</ac:parameter>")[0], "carol"));
        assertTrue(html.contains("data-status=\"0\"") && html.contains("<form class=\"quiz-start\""), html);
        html = page("carol", enrol(quiz("Late", "<ac:parameter ac:name=\"due-date\">2020-01-31</ac:parameter>")[0], "carol"));
        assertTrue(html.contains("Late: the due date has passed."), html);
    }

    /** Mistakes: a link without qsd, a changed qsd, and another user's link. */
    @Test
    void badMailLinks() throws Exception {
        assertTrue(page("bob", "/quiz/test/view.action").contains("This link is not valid."));
        String link = enrol(quiz("Bad links", "<ac:parameter ac:name=\"count\">1</ac:parameter>")[0], "bob");
        String changed = link.replaceFirst("qsd=(.)", "qsd=" + (link.charAt(link.indexOf("qsd=") + 4) == 'A' ? "B" : "A"));
        assertEquals(500, host.get("bob", changed).status());
        assertEquals(403, host.get("carol", link).status());
        assertEquals(403, host.get("carol", link.replace("view.action", "question.action")).status());
    }

    /** A8, A9, A10: feedback on an answer, the learner's own answers (show-answers), and the author's review from the mail. */
    @Test
    void feedbackAnswersAndReview() throws Exception {
        long[] quiz = quiz("Review", "<ac:parameter ac:name=\"count\">2</ac:parameter><ac:parameter ac:name=\"show-feedback\">true</ac:parameter>"
                + "<ac:parameter ac:name=\"show-answers\">true</ac:parameter><ac:parameter ac:name=\"skip-start-page\">true</ac:parameter>");
        String qsd = qsd(enrol(quiz[0], "carol"));
        String first = value(answer("carol", qsd, "The correct answer"), "pid");
        String feedback = page("carol", "/quiz/test/feedback.action?qsd=" + qsd + "&questionId=" + first);
        assertTrue(feedback.contains("Well done.") && !feedback.contains("Not quite."), feedback);
        String second = value(answer("carol", qsd, "A wrong answer"), "pid");
        String answers = page("carol", "/quiz/test/answers.action?qsd=" + qsd);
        assertTrue(answers.contains("data-question=\"" + first + "\" data-correct=\"true\"")
                && answers.contains("data-question=\"" + second + "\" data-correct=\"false\""), answers);
        String own = page("carol", "/quiz/test/answer.action?qsd=" + qsd + "&questionId=" + first);
        assertTrue(own.matches("(?s).*data-answers=\"(\\d)\" data-correct=\"\\1\".*The correct answer.*"), own);

        String review = page("alice", link("alice@example.com", "/quiz/test/review.action"));
        assertTrue(review.contains("Review: Carol Clark") && review.contains("1 / 2"), review);
        Matcher m = Pattern.compile("href=\"(/quiz/test/review-question[^\"]+)\"").matcher(review);
        assertTrue(m.find(), review);
        String question = page("alice", m.group(1).replace("&amp;", "&"));
        assertTrue(question.matches("(?s).*data-answers=\"(\\d)\" data-correct=\"\\1\".*"), question);
        assertEquals(403, host.get(null, link("alice@example.com", "/quiz/test/review.action")).status());
    }
}
