/*
 * Runs the licensed learner flow end to end: start licenses the host, then each test builds a quiz
 * page with quiz, enrols learners through service/test and follows the qsd from the invitation
 * mail. Learners then drive the question pages and answer endpoints with it. Mails arrive
 * asynchronously, so the mail helpers poll the host's outbox, and callers first record its size so
 * that mails from earlier steps or tests on the shared host are skipped. answer reads the hidden
 * pid, attempt and started fields from the rendered question page and turns an answer text into
 * the option index the form would send. Mails.params decodes a qsd so tests can reuse its rid, uid
 * and qid or compare them.
 */
package com.norvonex.confluence.quiz;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.quiz.Mails.params;
import static com.norvonex.confluence.quiz.Mails.qsd;
import static com.norvonex.confluence.quiz.Mails.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Behind the licence check: authors enrol learners in quizzes, learners take them, authors review, remind and export. */
class QuizTakingTest {
    /**
     * One host for all tests, licensed once in start; mails and pages pile up across tests, which
     * is why the mail helpers take a starting index.
     */
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        // Licensed before anything else; without it the routes used here are refused, as
        // QuizRestTest shows.
        host.license();
        host.space("alice", "QTK");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A quiz by alice with a report of its answers and the given questions (single choice, "Yes" right; or free text). */
    static long[] quiz(String title, String settings, String... questions) throws Exception {
        // The answers report gets macro-id "report-1", which exportAnswers passes as macroId to
        // pick this report.
        long quiz = host.page("alice", "QTK", title, "<ac:structured-macro ac:name=\"quiz-settings\"><ac:parameter ac:name=\"authors\">key-alice</ac:parameter>"
                + settings + "</ac:structured-macro><ac:structured-macro ac:name=\"quiz-answers-report\" ac:macro-id=\"report-1\"/>");
        // Slot 0 holds the quiz page id and slots 1.. hold the question ids in argument order;
        // quiz("Essay", "", "Explain loops.") gives {quiz, question}.
        long[] ids = new long[questions.length + 1];
        ids[0] = quiz;
        for (int i = 0; i < questions.length; i++) {
            // A text starting with "Explain" makes a free-text question (type 3, one empty
            // answer); any other text makes type 1 with "Yes" and "No", "Yes" correct as answer 1.
            boolean free = questions[i].startsWith("Explain");
            ids[i + 1] = Long.parseLong(TestHost.check(post("alice", "quiz-question/create", Map.of("pageId", quiz, "text", questions[i],
                    "extension", "", "type", free ? 3 : 1, "answers", free ? List.of("") : List.of("Yes", "No"), "quizIds", quiz, "correct", "1",
                    "random", "false", "correctFeedback", "", "wrongFeedback", ""))).body());
        }
        return ids;
    }

    static TestHost.Response post(String user, String path, Map<String, ?> form) throws Exception {
        return host.post(user, "/rest/quiz/1.0/" + path, form);
    }

    static JsonNode json(String user, String path, Map<String, ?> form) throws Exception {
        return TestHost.check(post(user, path, form)).json();
    }

    /**
     * Searches the whole outbox from index 0, so an older matching mail can satisfy it.
     */
    static String mail(String address, String text) throws Exception {
        return Mails.mail(host, 0, address, text);
    }

    static String mail(int after, String address, String text) throws Exception {
        return Mails.mail(host, after, address, text);
    }

    /**
     * Counts only the mails already in the outbox and does not wait, so callers first wait for a
     * later mail with mail before counting.
     */
    static int count(String address, String text) throws Exception {
        return (int) host.mails().stream().filter(m -> m.split("\n")[0].contains(address) && m.contains(text)).count();
    }

    /** Alice enrols the user; answers the qsd of the invitation's link. */
    static String enrol(long quiz, String user) throws Exception {
        // Recorded before enrolling so the lookup below skips invitations from earlier enrolments
        // of the same user.
        int sent = host.mails().size();
        json("alice", "service/test", Map.of("pageId", quiz, "text", "Please take it", "attempts", "1", "users", user));
        // Learners' addresses are their user name at example.com; the qsd is returned still
        // URL-encoded, as it sits in the link.
        return qsd(mail(sent, user + "@example.com", "/quiz/test/view.action?qsd="));
    }

    /** The learner opens the next question page and sends the answer as its form does; answers the result, with the question's pid and attempt. */
    static JsonNode answer(String user, String qsd, String answer) throws Exception {
        String html = TestHost.check(host.get(user, "/quiz/test/question.action?qsd=" + qsd)).body();
        // Piece 0 is the page before the first option, so piece i stands for option index i - 1.
        String[] options = html.split("<input class=\"quiz-answer\"");
        for (int i = 1; i < options.length; i++) {
            // An option matches when its label, with an optional <p>, starts with the answer as a
            // whole word; "Yes" matches piece 1, so "0" is sent. On a free-text page no option
            // matches and the text itself is sent; if several match, the last wins.
            if (options[i].matches("(?s)[^<]*<label[^>]*>(<p>)?" + answer + "\\b.*")) {
                answer = String.valueOf(i - 1);
            }
        }
        JsonNode result = json(user, "service/answer", Map.of("param", qsd, "pid", value(html, "pid"),
                "attempt", value(html, "attempt"), "started", value(html, "started"), "answers", answer, "isAutoCheckedFreeText", false));
        // pid and attempt of the answered page are added to the reply so callers (the review test)
        // can use them; the cast needs the reply to be a JSON object.
        return ((com.fasterxml.jackson.databind.node.ObjectNode) result).put("pid", value(html, "pid")).put("attempt", value(html, "attempt"));
    }

    /** Enrolment writes the records, mails the learners (a user and an address) and adds the user's workbox item; enrolling again reports who is in. */
    @Test
    void enrolUsers() throws Exception {
        long quiz = quiz("Enrolment", "")[0];
        // One user and one plain address are enrolled together, so enrolledCount is 2.
        JsonNode result = json("alice", "service/test", Map.of("pageId", quiz, "text", "Please take it", "users", "bob", "emails", "dave@example.org"));
        assertEquals("{\"enrolledCount\":2,\"unenrolledUsers\":[]}", result.toString());
        assertTrue(mail("bob@example.com", "<h2>Enrolment</h2>").contains("Please take it"));
        mail("dave@example.org", "/quiz/test/view.action?qsd=");
        String work = "";
        // Sleep sits in the update clause, so the first check runs at once; up to 100 tries 50 ms
        // apart wait for the workbox notification.
        for (int i = 0; i < 100 && !work.contains("Enrolment"); i++, Thread.sleep(50)) {
            work = TestHost.check(host.get("bob", "/rest/mywork/1/notification")).body();
        }
        assertTrue(work.contains("Enrolment"), work);
        // Enrolling bob again enrols no one and lists him under unenrolledUsers.
        result = json("alice", "service/test", Map.of("pageId", quiz, "text", "Again", "users", "bob"));
        assertEquals(0, result.path("enrolledCount").asInt());
        assertEquals("key-bob", result.path("unenrolledUsers").path(0).path("key").asText(), result.toString());
        // An anonymous caller cannot enrol anyone.
        assertEquals(403, post(null, "service/test", Map.of("pageId", quiz, "text", "Mine", "users", "carol")).status());
    }

    /** A learner takes the quiz by its id, starts, answers (scored), skips, finishes, and may restart while attempts are left. */
    @Test
    void takeQuiz() throws Exception {
        // Results shown, skipping allowed, two attempts and a fixed question order, so the
        // questions come in the order they were made.
        long[] quiz = quiz("Taking", "<ac:parameter ac:name=\"show-res\">true</ac:parameter><ac:parameter ac:name=\"skip\">true</ac:parameter>"
                + "<ac:parameter ac:name=\"attempts\">2</ac:parameter><ac:parameter ac:name=\"random\">false</ac:parameter>", "One?", "Two?");
        // carol was never enrolled: take/quiz gives her a link with its own qsd, without an
        // invitation mail.
        JsonNode url = TestHost.check(host.get("carol", "/rest/quiz/1.0/service/take/quiz?pageId=" + quiz[0] + "&author=key-alice")).json();
        String qsd = qsd(url.path("url").asText());
        String param = qsd;
        assertEquals("STARTED", json("carol", "service/test/start", Map.of("param", param)).path("value").asText());
        JsonNode result = answer("carol", qsd, "Yes");
        assertTrue(result.path("isCorrect").asBoolean() && result.path("showRes").asBoolean() && result.path("answered").asInt() == 1, result.toString());
        // bob posts with carol's param and gets 500, as the message of the assertion says.
        assertEquals(500, post("bob", "service/answer", Map.of("param", param, "pid", quiz[2], "attempt", 0, "answers", "0")).status(), "not bob's link");
        String html = TestHost.check(host.get("carol", "/quiz/test/question.action?qsd=" + qsd)).body();
        // The second question is skipped using the pid and attempt of its page; nextId points at
        // the first question.
        TestHost.check(post("carol", "service/skip", Map.of("param", param, "pid", value(html, "pid"), "nextId", quiz[1], "attempt", value(html, "attempt"))));
        assertEquals("FINISHED", json("carol", "service/finish", Map.of("param", param, "giveUp", true)).path("value").asText());
        html = TestHost.check(host.get("carol", "/quiz/test/view.action?qsd=" + qsd)).body();
        // One right answer out of two questions, the second skipped, gives "1 / 2".
        assertTrue(html.contains("class=\"quiz-score\"") && html.contains("1 / 2"), html);

        // With two attempts allowed, restart gives a new param that starts again; its qid equals
        // the first one's.
        String again = json("carol", "service/test/restart", Map.of("param", param)).path("value").asText();
        assertEquals("STARTED", json("carol", "service/test/start", Map.of("param", again)).path("value").asText());
        assertEquals(params(qsd).getQid(), params(again).getQid());
    }

    /** Authors delete learners' attempts; learners take their own off their list; anonymous users may not. */
    @Test
    void deleteAttempts() throws Exception {
        long quiz = quiz("Deleting", "", "Q?")[0];
        String bob = enrol(quiz, "bob");
        String carol = enrol(quiz, "carol");
        // Records are addressed by the rid from the learner's qsd; an anonymous caller is refused.
        assertEquals(403, post(null, "service/answers/remove", Map.of("pageId", quiz, "ids", params(bob).getRid())).status());
        TestHost.check(post("alice", "service/answers/remove", Map.of("pageId", quiz, "ids", params(bob).getRid())));
        // After alice removes bob's record, his link answers ENROLL_NOT_FOUND instead of STARTED.
        assertEquals("ENROLL_NOT_FOUND", json("bob", "service/test/start", Map.of("param", bob)).path("value").asText());
        long mine = host.page("carol", "QTK", "Carol's quizzes", "<ac:structured-macro ac:name=\"user-quizzes\"/>");
        assertTrue(TestHost.check(host.get("carol", "/pages/viewpage.action?pageId=" + mine)).body().contains(">Deleting</a>"));
        // Without a pageId, carol removes her own record, and her user-quizzes list becomes empty.
        TestHost.check(post("carol", "service/answers/remove", Map.of("ids", params(carol).getRid())));
        assertTrue(TestHost.check(host.get("carol", "/pages/viewpage.action?pageId=" + mine)).body().contains("class=\"user-quizzes-empty\""));
    }

    /** A free-text answer waits for review; the reviewer's verdict is mailed to the learner and the other authors. */
    @Test
    void reviewFreeTextAnswer() throws Exception {
        long[] quiz = quiz("Essay", "", "Explain loops.");
        // carol is added as a second author, so she gets the review request and later the
        // other-author mail.
        TestHost.check(post("alice", "service/settings", Map.of("pageId", quiz[0], "type", "authors", "value", "key-alice,key-carol")));
        String qsd = enrol(quiz[0], "bob");
        json("bob", "service/test/start", Map.of("param", qsd));
        // The free-text page has no options, so "They repeat" is sent as the answer text and waits
        // for review.
        JsonNode result = answer("bob", qsd, "They repeat");
        assertTrue(result.path("isReview").asBoolean(), result.toString());
        mail("carol@example.com", "mail-review");
        // stateId is the record id and uid the learner's, both from bob's qsd; qid takes the quiz
        // page id and pageId the question's, and attempt comes from the answer reply.
        Map<String, Object> review = Map.of("correct", true, "stateId", params(qsd).getRid(), "qid", quiz[0], "uid", params(qsd).getUid(),
                "attempt", result.path("attempt").asText(), "pageId", quiz[1]);
        assertEquals(403, post(null, "service/answer/review", review).status());
        // After editing of the quiz is restricted, bob, the learner, is refused 403 when he tries
        // to review.
        host.restrictEditing(quiz[0]);
        assertEquals(403, post("bob", "service/answer/review", review).status());
        // Recorded before alice's review so only the mails it causes are matched.
        int sent = host.mails().size();
        TestHost.check(post("alice", "service/answer/review", review));
        String reviewed = mail(sent, "bob@example.com", "reviewed your answers.");
        // The verdict mail carries the quiz title and a score of 1 out of 1 for the correct
        // answer.
        assertTrue(reviewed.contains("<h2>Essay</h2>") && reviewed.contains("(1 / 1"), reviewed);
        assertTrue(mail(sent, "carol@example.com", "/quiz/test/review.action").contains("Alice Archer: reviewed the answers of Bob Baker"));
    }

    /** Authors add attempts and change due dates for the enrolled, who are mailed; anonymous users change nothing. */
    @Test
    void attemptsAndDueDates() throws Exception {
        long quiz = quiz("Attempts", "", "Q?")[0];
        // The record id is taken from the invitation's qsd and used by the record-based calls
        // below.
        int rid = params(enrol(quiz, "bob")).getRid();
        int sent = host.mails().size();
        // The anonymous call still gets a success status, but it sends no mail, as the count at
        // the end confirms.
        TestHost.check(post(null, "service/users/add-attempts", Map.of("keys", "key-bob", "attempts", 4, "quizId", quiz)));
        TestHost.check(post("alice", "service/users/add-attempts", Map.of("keys", "key-bob", "attempts", 2, "quizId", quiz)));
        // The mail shows the attempts added (2), not bob's total.
        mail(sent, "bob@example.com", "class=\"mail-attempts\">2<");
        TestHost.check(post("alice", "service/records/add-attempts", Map.of("ids", rid, "attempts", 3, "quizId", quiz)));
        mail(sent, "bob@example.com", "class=\"mail-attempts\">3<");
        // The due date is changed per record with dueDays empty; the mail carries the new year.
        TestHost.check(post("alice", "service/records/update-due-date", Map.of("ids", rid, "dueDate", "2031-01-31", "dueDays", "", "quizId", quiz)));
        assertTrue(mail(sent, "bob@example.com", "mail-due-date").contains("2031"), mail(sent, "bob@example.com", "mail-due-date"));
        TestHost.check(post("alice", "service/settings", Map.of("pageId", quiz, "type", "attempts", "value", "10", "updateEnrolled", true)));
        // The setting makes 10 attempts in all; bob had 1 + 2 + 3 = 6, so the mail shows 4 added.
        mail(sent, "bob@example.com", "class=\"mail-attempts\">4<");
        // Four mails since sent: two attempt additions, the due date and the settings update.
        assertEquals(4, host.mails().size() - sent, "1 + 2 + 3 attempts, then 10 in all: 4 more; none from the anonymous user");
    }

    /** Authors remind the participants with a message; anonymous users send nothing. */
    @Test
    void remindParticipants() throws Exception {
        long quiz = quiz("Remind", "", "Q?")[0];
        enrol(quiz, "bob");
        // The anonymous reminder gets a success status, but its message must reach no one.
        TestHost.check(post(null, "service/remind", Map.of("quizId", quiz, "message", "Anonymous")));
        TestHost.check(post("alice", "service/remind", Map.of("quizId", quiz, "message", "Do not forget")));
        assertTrue(mail("bob@example.com", "Do not forget").contains("<h2>Remind</h2>"));
        // Counted only after alice's reminder has arrived, so a late anonymous mail would already
        // be in the outbox.
        assertEquals(0, count("bob@example.com", "Anonymous"));
    }

    /** The answers report of a quiz page as a CSV file; an unknown report or a user who may not view it gets none. */
    @Test
    void exportAnswers() throws Exception {
        long[] quiz = quiz("Export", "", "One?");
        String qsd = enrol(quiz[0], "bob");
        json("bob", "service/test/start", Map.of("param", qsd));
        answer("bob", qsd, "Yes");
        // The export needs the current version number of the quiz page, read from the content API.
        int version = TestHost.check(host.get("alice", "/rest/api/content/" + quiz[0])).json().path("version").path("number").asInt();
        String path = "/rest/quiz/1.0/service/exportCSV?pageId=" + quiz[0] + "&pageVersion=" + version + "&macroId=";
        // "report-1" is the macro id given to the answers report in quiz.
        TestHost.Response csv = TestHost.check(host.get("alice", path + "report-1"));
        assertTrue(csv.body().startsWith("Student,") && csv.body().contains("Bob Baker"), csv.body());
        // The reply also sets a cookie starting with quiz-csv=true.
        assertTrue(csv.header("Set-Cookie").startsWith("quiz-csv=true"), csv.header("Set-Cookie"));
        // An unknown macro id on the same page and version gives 404, and an anonymous caller gets
        // 403.
        assertEquals(404, host.get("alice", path + "other").status());
        assertEquals(403, host.get(null, path + "report-1").status());
    }
}
