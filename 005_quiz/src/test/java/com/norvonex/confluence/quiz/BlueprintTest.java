package com.norvonex.confluence.quiz;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlueprintTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        host.space("alice", "LRN");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A user makes a page from one of the plugin's blueprints with the context of the create dialog. */
    static long create(String user, String blueprint, String title, Map<String, String> context) throws Exception {
        // Returns the new page's id.
        return TestHost.check(host.json(user, "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", "LRN", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:" + blueprint,
                        "title", title, "context", context))).json().path("id").asLong();
    }

    /** The page as the user sees it, once it shows the text (the quiz blueprint fills its settings in another thread). */
    static String view(String user, long id, String awaited) throws Exception {
        String html = "";
        // Up to 100 loads about 50 ms apart, roughly five seconds. The last page is returned even
        // if the text never shows, so the caller's assertion prints it.
        for (int i = 0; i < 100 && !html.contains(awaited); i++) {
            html = host.get(user, "/pages/viewpage.action?pageId=" + id).body();
            Thread.sleep(i == 0 ? 0 : 50);
        }
        return html;
    }

    /** The quiz gets its four pages, its settings (authors, description, page ids) and the question index. */
    @Test
    void quizPageGetsItsPagesAndSettings() throws Exception {
        // An empty course id means no course. The asterisks must stay literal text (see below).
        long quiz = create("alice", "quiz-blueprint", "Java basics", Map.of("desc", "All about *Java*", "courseid", ""));
        JsonNode children = TestHost.check(host.get("alice", "/rest/api/content/" + quiz + "/child/page")).json().path("results");
        String titles = children.toString();
        // Each child page is titled "<quiz title> - <suffix>".
        for (String suffix : new String[] {"Passed", "Failed", "In Review", "Start page"}) {
            assertTrue(titles.contains("\"Java basics - " + suffix + "\""), titles);
        }
        // Waits for the settings, which another thread fills in.
        String html = view("alice", quiz, "quiz-success-page");
        assertTrue(html.contains("data-key=\"key-alice\">Alice Archer</span>"), html);
        assertTrue(html.contains("<p>All about *Java*</p>"), html);
        assertTrue(html.contains(">Java basics - Passed</a>") && html.contains(">Java basics - Start page</a>"), html);
        assertTrue(html.contains("class=\"quiz-answers-report\" data-page=\"" + quiz + "\""), html);
        // bob is not an author or coauthor.
        assertEquals(404, host.get("bob", "/pages/viewpage.action?pageId=" + quiz).status(), "only the author and coauthors see a quiz");
        assertEquals(200, host.get("alice", "/pages/viewpage.action?spaceKey=LRN&title=Questions").status(), "the question index");
    }

    /** A question made for a quiz is mapped to it and listed by the quiz's questions report; a quiz made in a course joins it. */
    @Test
    void questionIsMappedToItsQuizAndQuizToItsCourse() throws Exception {
        long course = create("alice", "course-blueprint", "Programming", Map.of("desc", "Learn to program"));
        String courseHtml = view("alice", course, "course-section");
        assertTrue(courseHtml.contains("<div class=\"course-description\">Learn to program</div>"), courseHtml);
        // The greedy leading .* picks the last section on the page; with no match the whole page
        // would remain.
        String section = courseHtml.replaceAll("(?s).*class=\"course-section\" data-section=\"(\\d+)\".*", "$1");

        // The quiz is created in the course's section.
        long quiz = create("alice", "quiz-blueprint", "Loops", Map.of("desc", "", "courseid", String.valueOf(course), "sectionid", section));
        // The quiz id puts the question into that quiz.
        long question = create("alice", "question-blueprint", "What is a loop?", Map.of("quizid", String.valueOf(quiz)));
        String quizHtml = view("alice", quiz, "quiz-question\" data-page");
        // The row links the question and shows its type, "Single choice".
        assertTrue(quizHtml.contains("data-page=\"" + question + "\"><td><a href=\"/pages/viewpage.action?pageId=" + question
                + "\">What is a loop?</a></td><td>Single choice</td>"), quizHtml);
        // Waits for the course page to list the quiz.
        courseHtml = view("alice", course, "Loops");
        assertTrue(courseHtml.contains("<a href=\"/pages/viewpage.action?pageId=" + quiz + "\">Loops</a>"), courseHtml);
    }

    /** The plugin's own question pages stay visible to all; a question without a quiz is restricted to its author. */
    @Test
    void questionWithoutQuizIsRestricted() throws Exception {
        // An empty quiz id leaves the question without a quiz.
        long question = create("alice", "question-blueprint", "Free question", Map.of("quizid", ""));
        assertEquals(200, host.get("alice", "/pages/viewpage.action?pageId=" + question).status());
        assertEquals(404, host.get("bob", "/pages/viewpage.action?pageId=" + question).status());
    }
}
