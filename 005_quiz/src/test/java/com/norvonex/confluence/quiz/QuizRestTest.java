/*
 * Drives the quiz plugin's REST resources under /rest/quiz/1.0 as an author (alice), an outsider
 * (carol) and an anonymous caller (null user), on a host that is never licensed here. quiz makes a
 * quiz page from the blueprint through the create-dialog API and polls it until its success marker
 * shows; question then posts the question form against that quiz and returns the new page id.
 * Tests chain these helpers, read back through get, view and storage, and assert exact JSON or
 * HTML, plus 403 for carol where authoring rights are needed. Each test makes its own quiz in
 * space QRS, so no test reads another's quiz pages.
 */
package com.norvonex.confluence.quiz;

import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The quiz and question REST as authors use it, and the refusals of taking a quiz without a licence. */
class QuizRestTest {
    /**
     * One host shared by every test in the class, started in start and closed in stop.
     */
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        host.space("alice", "QRS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A quiz of the blueprint, once its settings point at its pages; only alice may view it. */
    static long quiz(String title) throws Exception {
        // The blueprint is created with an empty desc and courseid in its context; the new page id
        // is read from the "id" field of the JSON reply.
        long quiz = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", "QRS", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:quiz-blueprint",
                        "title", title, "context", Map.of("desc", "", "courseid", "")))).json().path("id").asLong();
        // Polls up to 100 times, 50 ms apart (about 5 seconds). If the marker never appears, the
        // loop just ends and the id is returned anyway, so a later assertion is what fails.
        for (int i = 0; i < 100 && !view("alice", quiz).contains("quiz-success-page"); i++) {
            Thread.sleep(50);
        }
        return quiz;
    }

    /** A question made under the quiz and mapped to it; the first two of three answers are correct. */
    static long question(long quiz, String text) throws Exception {
        // type 0 is a multiple-choice question (questionCategoriesAndReports sees it reported as
        // such); correct "1,2" marks "Four" and "4" by 1-based position, and quizIds maps the
        // question to the quiz. The reply body is the question page id.
        return Long.parseLong(TestHost.check(post("alice", "quiz-question/create", Map.of("pageId", quiz, "text", text, "extension", "Add them up.",
                "type", 0, "answers", List.of("Four", "4", "Five"), "quizIds", quiz, "correct", "1,2", "random", "false",
                "correctFeedback", "Right", "wrongFeedback", ""))).body());
    }

    /**
     * Returns the raw response without a status check, so tests can assert refusals such as 403.
     */
    static TestHost.Response post(String user, String path, Map<String, ?> form) throws Exception {
        return host.post(user, "/rest/quiz/1.0/" + path, form);
    }

    static String get(String user, String path) throws Exception {
        return TestHost.check(host.get(user, "/rest/quiz/1.0/" + path)).body();
    }

    /**
     * Unlike get, the status is not checked, so the polling loop in quiz keeps going through error
     * pages.
     */
    static String view(String user, long id) throws Exception {
        return host.get(user, "/pages/viewpage.action?pageId=" + id).body();
    }

    /**
     * Reads the page's storage-format source as alice, so parameter values written by REST calls
     * can be matched directly.
     */
    static String storage(long id) throws Exception {
        return TestHost.check(host.get("alice", "/rest/api/content/" + id + "?expand=body.storage")).json().path("body").path("storage").path("value").asText();
    }

    /** A question is made from the form, labelled and mapped; its correct answers and their order are changed. */
    @Test
    void questionAuthoring() throws Exception {
        long quiz = quiz("Sums");
        long question = question(quiz, "What is\n2 + 2?");
        // parent-page answers with the quiz page id and isEmpty false, since the quiz now has a
        // question.
        assertEquals("{\"id\":" + quiz + ",\"isEmpty\":false}", get("alice", "quiz-question/parent-page?pageId=" + question));
        String html = view("alice", question);
        String[] inputs = html.split("<input class=\"quiz-answer\" type=\"checkbox\"");
        // The newline in the question text appears as a space in the page title; three checkboxes
        // split the page into four pieces.
        assertTrue(html.contains("<title>What is 2 + 2?</title>") && html.contains("<p>Add them up.</p>") && inputs.length == 4, html);
        // With correct "1,2", the first two checkboxes are checked and the third ("Five") is not.
        assertTrue(inputs[1].contains("checked") && inputs[2].contains("checked") && !inputs[3].contains("checked") && inputs[3].contains("Five"), html);
        assertTrue(html.contains("Right"), html);
        assertTrue(TestHost.check(host.get("alice", "/rest/api/content/" + question + "/label")).body().contains("\"question\""));
        assertTrue(view("alice", quiz).contains("class=\"quiz-question\" data-page=\"" + question + "\""));

        // change-answers sets the correct answers to "3" and randomize turns on shuffling; both
        // are checked below in the stored markup.
        TestHost.check(post("alice", "quiz-question/change-answers", Map.of("pageId", question, "value", "3")));
        TestHost.check(post("alice", "quiz-question/change-answers-randomize", Map.of("pageIds", question, "values", "true")));
        // (?s) lets ".*" run across newlines; the pattern also requires the answers parameter to
        // come before the random parameter.
        assertTrue(storage(question).matches("(?s).*<ac:parameter ac:name=\"answers\">3</ac:parameter>.*<ac:parameter ac:name=\"random\">true</ac:parameter>.*"),
                storage(question));
        // carol is no author of this quiz, so both creating and changing questions are refused
        // with 403.
        assertEquals(403, post("carol", "quiz-question/create", Map.of("pageId", quiz, "text", "Mine", "extension", "", "type", 1,
                "answers", "Yes", "correct", "1", "random", "false", "correctFeedback", "", "wrongFeedback", "")).status());
        assertEquals(403, post("carol", "quiz-question/change-answers", Map.of("pageId", question, "value", "2")).status());
    }

    /** Question categories of a quiz, the order and mapping of its questions, and the reports on them. */
    @Test
    void questionCategoriesAndReports() throws Exception {
        long quiz = quiz("Categories");
        long first = question(quiz, "First");
        long second = question(quiz, "Second");
        // The reply body of category/add is the new category id as an integer.
        int basics = Integer.parseInt(TestHost.check(post("alice", "quiz-question/category/add", Map.of("name", "Basic", "quizId", quiz))).body());
        int hard = Integer.parseInt(TestHost.check(post("alice", "quiz-question/category/add", Map.of("name", "Hard", "quizId", quiz))).body());
        TestHost.check(post("alice", "quiz-question/category/rename", Map.of("name", "Basics", "id", basics, "quizId", quiz)));
        // The ids list sets the new category order: Hard first, then Basics.
        TestHost.check(post("alice", "quiz-question/category/reorder", Map.of("quizId", quiz, "ids", List.of(hard, basics))));
        // Besides the order, id and categoryId move the second question into Hard, which is why
        // Hard counts 1 and Basics 0 below.
        TestHost.check(post("alice", "quiz-question/question/reorder", Map.of("quizId", quiz, "ids", List.of(second, first), "id", second, "categoryId", hard)));
        String report = get("alice", "quiz-question/categories/report?quizId=" + quiz);
        assertTrue(report.matches("(?s).*data-category=\"" + hard + "\"><td>Hard</td><td>1</td>.*data-category=\"" + basics + "\"><td>Basics</td><td>0</td>.*"), report);

        // Removing the first question from the quiz leaves only the second in the questions list.
        TestHost.check(post("alice", "quiz-question/remove-question", Map.of("pageIds", first, "quizIds", quiz)));
        assertEquals("[{\"key\":" + second + ",\"name\":\"Second\"}]", get("alice", "service/get/questions?id=" + quiz));
        // The first question goes back in, this time under Basics, and the report lists it after
        // the second.
        TestHost.check(post("alice", "quiz-question/add-questions", Map.of("questionIds", first, "quizIds", quiz, "categoryId", basics)));
        report = get("alice", "quiz-question/questions/report?quizId=" + quiz);
        assertTrue(report.matches("(?s).*data-page=\"" + second + "\">.*data-page=\"" + first + "\"><td><a [^>]*>First</a></td><td>Multiple choice</td><td>0</td>.*"), report);
        // The category is deleted with a DELETE form; the reply body is the id of the category
        // shown in Hard's place, which is asserted on the next report.
        String fallback = TestHost.check(host.form("alice", "DELETE", "/rest/quiz/1.0/quiz-question/category/delete", Map.of("ids", hard, "quizId", quiz))).body();
        report = get("alice", "quiz-question/categories/report?quizId=" + quiz);
        assertTrue(!report.contains(">Hard<") && report.contains("data-category=\"" + fallback + "\""), fallback + report);
        // The macro endpoint returns the questions-report HTML for the quiz.
        assertTrue(get("alice", "quiz-question/macro?quizId=" + quiz).contains("class=\"quiz-questions-report\""));

        assertEquals(403, post("carol", "quiz-question/category/add", Map.of("name", "Carol's", "quizId", quiz)).status());
        assertEquals(403, host.get("carol", "/rest/quiz/1.0/quiz-question/questions/report?quizId=" + quiz).status());
    }

    /** There is a mail server; authors change a quiz's settings and read its reminder messages. */
    @Test
    void quizSettings() throws Exception {
        // The host has a mail server set up, so this endpoint answers "true".
        assertEquals("true", get("alice", "service/mail-server"));
        long quiz = quiz("Settings");
        // Settings are written one type/value pair per call; count 5 then shows in the quiz-count
        // cell of the page.
        TestHost.check(post("alice", "service/settings", Map.of("pageId", quiz, "type", "count", "value", "5")));
        TestHost.check(post("alice", "service/settings", Map.of("pageId", quiz, "type", "enrollment-reminder-msg", "value", "Please start")));
        TestHost.check(post("alice", "service/settings", Map.of("pageId", quiz, "type", "duedate-reminder-msg", "value", "Hurry")));
        assertTrue(view("alice", quiz).contains("<td class=\"quiz-count\">5</td>"), view("alice", quiz));
        // Both reminder messages come back as one JSON object, enrollmentReminderMsg first.
        assertEquals("{\"enrollmentReminderMsg\":\"Please start\",\"dueDateReminderMsg\":\"Hurry\"}",
                get("alice", "service/settings/reminder-messages?pageId=" + quiz));
        // carol is refused both writing settings and reading the reminder messages.
        assertEquals(403, post("carol", "service/settings", Map.of("pageId", quiz, "type", "count", "value", "1")).status());
        assertEquals(403, host.get("carol", "/rest/quiz/1.0/service/settings/reminder-messages?pageId=" + quiz).status());
    }

    /** Quizzes, questions and other pages by title among those the user may view; the probe on quizzes. */
    @Test
    void searches() throws Exception {
        long quiz = quiz("Geography");
        long question = question(quiz, "Capital of France?");
        long page = host.page("alice", "QRS", "Geography notes", "<p>notes</p>");
        // "Geogr" finds the quiz by the start of its title; carol gets an empty list for the same
        // search.
        assertEquals("[{\"key\":" + quiz + ",\"name\":\"Geography\"}]", get("alice", "service/search/quizzes?title=Geogr"));
        assertEquals("[]", get("carol", "service/search/quizzes?title=Geogr"));
        assertEquals("[{\"key\":" + question + ",\"name\":\"Capital of France?\"}]",
                TestHost.check(post("alice", "service/search/questions", Map.of("title", "Capital"))).body());
        // "notes" matches the end of the title "Geography notes", and the quiz "Geography" is not
        // in the result.
        assertEquals("[{\"key\":" + page + ",\"name\":\"Geography notes\"}]", get("alice", "service/search/pages?title=notes"));
        // Edit rights can be asked by quiz ids or by author key; carol gets "false" both ways.
        assertEquals("true", get("alice", "service/can-edit-quizzes?ids=" + quiz));
        assertEquals("false", get("carol", "service/can-edit-quizzes?ids=" + quiz));
        assertEquals("false", get("carol", "service/can-edit-quizzes?author=key-alice"));
    }

    /** Users by key, the current user's key, and e-mail addresses for logged-in users only. */
    @Test
    void userLookups() throws Exception {
        // keys is repeated once per user; bob's entry comes first in the reply, followed by
        // carol's.
        String users = get("alice", "service/users/get?keys=key-bob&keys=key-carol");
        assertTrue(users.startsWith("[{\"key\":\"key-bob\",\"userName\":\"bob\",\"fullName\":\"Bob Baker\"") && users.contains("Carol Clark"), users);
        assertEquals("key-alice", get("alice", "service/current-user-key"));
        // An anonymous caller gets an empty body instead of a key.
        assertEquals("", get(null, "service/current-user-key"));
        TestHost.check(host.get("alice", "/rest/quiz/1.0/service/email?query=a&max-results=5"));
        // The e-mail lookup answers alice but refuses the anonymous caller with 403.
        assertEquals(403, host.get(null, "/rest/quiz/1.0/service/email?query=a&max-results=5").status());
    }

    /** Imported pages are removed where the user may remove them. */
    @Test
    void removeImports() throws Exception {
        long imported = host.page("alice", "QRS", "Imported", "<p>old</p>");
        long quiz = quiz("Kept");
        // carol's request on alice's quiz is accepted but removes nothing: the quiz still answers
        // 200 below.
        TestHost.check(post("carol", "service/remove-imports", Map.of("ids", List.of(quiz))));
        TestHost.check(post("alice", "service/remove-imports", Map.of("ids", List.of(imported))));
        // alice's own imported page is gone, so the content API answers 404.
        assertEquals(404, host.get("alice", "/rest/api/content/" + imported).status());
        assertEquals(200, host.get("alice", "/rest/api/content/" + quiz).status());
    }

    /** Without a licence: enrolling in a quiz, taking it and exporting its answers are refused as users run them. */
    @Test
    void takingNeedsLicence() throws Exception {
        long quiz = quiz("Unlicensed");
        // Each refusal has its own status: enrolling 403, taking 412, exporting 503; macroId "m"
        // is never reached as the export is refused first.
        assertEquals(403, post("alice", "service/test", Map.of("pageId", quiz, "text", "Go", "users", "bob")).status());
        assertEquals(412, host.get("bob", "/rest/quiz/1.0/service/take/quiz?pageId=" + quiz + "&author=key-alice").status());
        assertEquals(503, host.get("alice", "/rest/quiz/1.0/service/exportCSV?pageId=" + quiz + "&pageVersion=1&macroId=m").status());
    }
}
