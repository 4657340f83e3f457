/*
 * Drives quizzes through the learner's mail link and the reviewer's link on one shared host, using
 * the Learning helpers to build quizzes, enrol users, follow links and answer questions. Each test
 * builds its own quiz in the QZ space from macro parameters, so no test relies on another's data.
 * The qsd token inside a link selects the attempt. Adding that token to different actions reaches
 * the question, feedback, answers and review pages, and the checks cover who may open each page
 * and what it reveals.
 */
package com.norvonex.confluence.quiz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.quiz.Learning.answer;
import static com.norvonex.confluence.quiz.Learning.enrol;
import static com.norvonex.confluence.quiz.Learning.link;
import static com.norvonex.confluence.quiz.Learning.page;
import static com.norvonex.confluence.quiz.Learning.qsd;
import static com.norvonex.confluence.quiz.Learning.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The learner's quiz pages, reached from the link of the invitation mail, and the reviewer's pages. */
class QuizPagesTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // Learning.start must run first, since it creates the host that this class then reuses.
        Learning.start();
        host = Learning.host;
        host.space("alice", "QZ");
    }

    /**
     * Index 0 of the returned array is the quiz content id, which is used for enrolment and in the
     * data-quiz attribute.
     */
    static long[] quiz(String title, String settings) throws Exception {
        return Learning.quiz("QZ", title, settings);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** Bob's link starts the quiz (no start page), each question hides which option is right, the score page ends it. */
    @Test
    void takeQuizFromMailLink() throws Exception {
        // Two questions, a target of 2, a single attempt and no start page, so the link opens
        // straight into a running attempt.
        long[] quiz = quiz("Java", "<ac:parameter ac:name=\"count\">2</ac:parameter><ac:parameter ac:name=\"target\">2</ac:parameter>"
                + "<ac:parameter ac:name=\"attempts\">1</ac:parameter><ac:parameter ac:name=\"skip-start-page\">true</ac:parameter>");
        String link = enrol(quiz[0], "bob");
        String html = page("bob", link);
        // Status 1 marks a running attempt, whereas a quiz that waits on its start page shows 0.
        assertTrue(html.contains("class=\"quiz\" data-quiz=\"" + quiz[0] + "\" data-status=\"1\""), html);
        // The leading greedy pattern makes this pick the last question item on the page; the whole
        // body collapses to its captured digits.
        String chosen = html.replaceAll("(?s).*<li data-question=\"(\\d+)\">.*", "$1");
        assertTrue(page("bob", "/quiz/test/question.action?qsd=" + qsd(link) + "&questionId=" + chosen).contains("data-question=\"" + chosen + "\""));
        // The quiz's own content id is not a question of this attempt, so the page answers with
        // quiz-none.
        assertTrue(page("bob", "/quiz/test/question.action?qsd=" + qsd(link) + "&questionId=" + quiz[0]).contains("quiz-none"), "not a question of the attempt");
        String question = answer("bob", qsd(link), "The correct answer");
        // After the answer, the page shows the chosen option and the processed mark but nothing
        // checked, so it does not give away which option was right.
        assertTrue(question.contains("The correct answer") && question.contains("data-processed") && !question.contains("checked"), question);
        answer("bob", qsd(link), "A wrong answer");
        html = page("bob", link);
        // One correct answer out of two, and the only attempt is used up.
        assertTrue(html.contains("class=\"quiz-score\"") && html.contains("1 / 2") && html.contains("No attempts left."), html);
        assertTrue(page("bob", "/quiz/test/answers.action?qsd=" + qsd(link)).contains("quiz-none"), "answers are shown only with show-answers");
    }

    /** A quiz with a start page waits for the start; one past its due date is overdue. */
    @Test
    void startPageAndOverdue() throws Exception {
        String html = page("carol", enrol(quiz("Start", "<ac:parameter ac:name=\"count\">1</ac:parameter>")[0], "carol"));
        // Without skip-start-page, the quiz waits at status 0 behind the start form.
        assertTrue(html.contains("data-status=\"0\"") && html.contains("<form class=\"quiz-start\""), html);
        // A due date in the past makes the page show the overdue text instead of the quiz.
        html = page("carol", enrol(quiz("Late", "<ac:parameter ac:name=\"due-date\">2020-01-31</ac:parameter>")[0], "carol"));
        assertTrue(html.contains("Late: the due date has passed."), html);
    }

    /** Mistakes: a link without qsd, a changed qsd, and another user's link. */
    @Test
    void badMailLinks() throws Exception {
        assertTrue(page("bob", "/quiz/test/view.action").contains("This link is not valid."));
        String link = enrol(quiz("Bad links", "<ac:parameter ac:name=\"count\">1</ac:parameter>")[0], "bob");
        // Swaps the token's first character for A, or for B when it already is A, so the token
        // always differs from the original.
        String changed = link.replaceFirst("qsd=(.)", "qsd=" + (link.charAt(link.indexOf("qsd=") + 4) == 'A' ? "B" : "A"));
        // A changed token does not decrypt, and the request ends in a server error.
        assertEquals(500, host.get("bob", changed).status());
        // A valid token belonging to another user is refused with 403, on both the view and the
        // question action.
        assertEquals(403, host.get("carol", link).status());
        assertEquals(403, host.get("carol", link.replace("view.action", "question.action")).status());

        // Links are sealed with the key kept in the host's settings, which a restart or another node reads as well.
        BandanaManager bandana = (BandanaManager) host.host.component("bandanaManager");
        String name = "com.norvonex.confluence.quiz.link-key";
        // Kept aside so the original key can be put back after the check.
        Object key = bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, name);
        // Stores a different key; the existing link was sealed under the old one, so it no longer
        // opens.
        bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, name, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertEquals(500, host.get("bob", link).status());
        bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, name, key);
        // With the original key restored the same link works again, which shows the key is read
        // from the settings on use.
        TestHost.check(host.get("bob", link));
    }

    /** Feedback on an answer, the learner's own answers (show-answers), and the author's review from the mail. */
    @Test
    void feedbackAnswersAndReview() throws Exception {
        long[] quiz = quiz("Review", "<ac:parameter ac:name=\"count\">2</ac:parameter><ac:parameter ac:name=\"show-feedback\">true</ac:parameter>"
                + "<ac:parameter ac:name=\"show-answers\">true</ac:parameter><ac:parameter ac:name=\"skip-start-page\">true</ac:parameter>");
        String qsd = qsd(enrol(quiz[0], "carol"));
        // The pid value of the answer reply is used as the id of the question just answered.
        String first = value(answer("carol", qsd, "The correct answer"), "pid");
        String feedback = page("carol", "/quiz/test/feedback.action?qsd=" + qsd + "&questionId=" + first);
        assertTrue(feedback.contains("Well done.") && !feedback.contains("Not quite."), feedback);
        String second = value(answer("carol", qsd, "A wrong answer"), "pid");
        String answers = page("carol", "/quiz/test/answers.action?qsd=" + qsd);
        assertTrue(answers.contains("data-question=\"" + first + "\" data-correct=\"true\"")
                && answers.contains("data-question=\"" + second + "\" data-correct=\"false\""), answers);
        String own = page("carol", "/quiz/test/answer.action?qsd=" + qsd + "&questionId=" + first);
        // The backreference requires data-answers and data-correct to hold the same single digit.
        assertTrue(own.matches("(?s).*data-answers=\"(\\d)\" data-correct=\"\\1\".*The correct answer.*"), own);

        String review = page("alice", link("alice@example.com", "/quiz/test/review.action"));
        assertTrue(review.contains("Review: Carol Clark") && review.contains("1 / 2"), review);
        Matcher m = Pattern.compile("href=\"(/quiz/test/review-question[^\"]+)\"").matcher(review);
        assertTrue(m.find(), review);
        // The href is HTML-escaped, so &amp; is undone before it is requested.
        String question = page("alice", m.group(1).replace("&amp;", "&"));
        assertTrue(question.matches("(?s).*data-answers=\"(\\d)\" data-correct=\"\\1\".*"), question);
        // Without a logged-in user the review link is refused with 403.
        assertEquals(403, host.get(null, link("alice@example.com", "/quiz/test/review.action")).status());
        // Limits read access on the quiz to its author, so any other user loses view permission.
        TestHost.check(host.json("alice", "PUT", "/rest/api/content/" + quiz[0] + "/restriction",
                List.of(Map.of("operation", "read", "restrictions", Map.of("user", List.of(Map.of("username", "alice")))))));
        // Another logged-in user who follows the author's review link is asked to log in as that
        // user instead of seeing the review.
        assertTrue(page("bob", link("alice@example.com", "/quiz/test/review.action")).contains("Log in as the user"), "bob may not view the quiz");
    }
}
