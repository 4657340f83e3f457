/*
 * Renders the plugin's page macros through a TestHost and checks the HTML each user gets. start
 * brings up one host for the whole class, has admin give alice learning-administrator rights, and
 * builds one shared quiz page that holds the settings, share, create-question and both report
 * macros; several tests read that page rather than make their own. Each test writes storage markup
 * with macro, saves it as a page in space MAC, fetches it with view and cuts out one macro's HTML
 * with section before matching exact fragments. The class never calls a licence on the host, so
 * licensed macros are expected to show UNLICENSED.
 */
package com.norvonex.confluence.quiz;

import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The macros as users see them on pages; alice is a learning administrator, bob is not, and there is no licence. */
class MacroTest {
    /**
     * Shown to a non-administrator (bob) in place of an administrator-only macro; tests match it
     * as a plain substring of the whole page.
     */
    static final String RESTRICTED = "Only learning administrators can see this.";
    /**
     * Expected inside each licensed macro's section, because no licence is set up anywhere in this
     * class.
     */
    static final String UNLICENSED = "A licence for the Quiz plugin is needed for this.";
    /**
     * Shared by every test: started once in start and closed in stop, so pages made by one test
     * stay in the space for the others.
     */
    static TestHost host;
    /**
     * Used only by courseAndCourseResults to look up a service bean and run the enrolment inside
     * plugin.call.
     */
    static Plugin plugin;
    /**
     * Page id of the shared quiz page built in start; quizReports, quizSettings,
     * quizzesAndTakeButton and shareQuizAndUserQuizzes view it.
     */
    static long quiz;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        // Index 0 of the host's plugin list is taken, so the bean lookup in courseAndCourseResults
        // goes through that first entry.
        plugin = host.host.plugins().get(0);
        host.space("alice", "MAC");
        // The settings name the group confluence-administrators and the user key-alice; this is
        // why alice sees the administrator macros, while bob gets RESTRICTED.
        TestHost.check(host.post("admin", "/rest/quiz/1.0/settings/permissions", Map.of("groups", "confluence-administrators", "users", "key-alice")));
        // The settings macro sets authors key-alice, count 2 and timelimit 90 (seconds), which
        // quizSettings and quizzesAndTakeButton expect to see as "2" and "1:30" (90 = 1 × 60 +
        // 30).
        quiz = host.page("alice", "MAC", "Java quiz", macro("quiz-settings", "<ac:parameter ac:name=\"authors\">key-alice</ac:parameter>"
                + "<ac:parameter ac:name=\"count\">2</ac:parameter><ac:parameter ac:name=\"timelimit\">90</ac:parameter>"
                + "<ac:parameter ac:name=\"due-date\">2030-01-31</ac:parameter>")
                + macro("share-quiz", "") + macro("create-question", "") + macro("quiz-questions-report", "") + macro("quiz-answers-report", ""));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * inner is pasted in unescaped, so callers pass ready parameter and rich-text-body markup; an
     * empty inner gives a macro with no parameters.
     */
    static String macro(String name, String inner) {
        return "<ac:structured-macro ac:name=\"" + name + "\">" + inner + "</ac:structured-macro>";
    }

    /**
     * Returns the whole page body, so a match on it can also hit text outside the macro being
     * tested.
     */
    static String view(String user, long id) throws Exception {
        return TestHost.check(host.get(user, "/pages/viewpage.action?pageId=" + id)).body();
    }

    /**
     * Matches a div whose class attribute is exactly cssClass (the closing quote is part of the
     * search) and cuts at the first later "</div>", so a nested div ends the section early. If no
     * "</div>" follows, indexOf gives -1 and substring throws instead of failing the assertion.
     */
    static String section(String html, String cssClass) {
        int start = html.indexOf("<div class=\"" + cssClass + "\"");
        assertTrue(start >= 0, cssClass + " in " + html);
        return html.substring(start, html.indexOf("</div>", start));
    }

    /** The answers of a question, the correct ones checked, as checkboxes for multiple choice; its feedback. */
    @Test
    void questionAnswersAndFeedback() throws Exception {
        // Three answer variants; the answers parameter "1, 3" below marks the first and third by
        // their 1-based position.
        String variants = macro("quiz-answer-variant", "<ac:rich-text-body><p>one</p></ac:rich-text-body>")
                + macro("quiz-answer-variant", "<ac:rich-text-body><p>two</p></ac:rich-text-body>")
                + macro("quiz-answer-variant", "<ac:rich-text-body><p>three</p></ac:rich-text-body>");
        long question = host.page("alice", "MAC", "Pick two", macro("quiz-answers", "<ac:parameter ac:name=\"type\">Multiple choice</ac:parameter>"
                + "<ac:parameter ac:name=\"answers\">1, 3</ac:parameter><ac:rich-text-body>" + variants + "</ac:rich-text-body>")
                + macro("quiz-feedback", "<ac:parameter ac:name=\"type\">Wrong answer</ac:parameter><ac:rich-text-body><p>Try again</p></ac:rich-text-body>"));
        // Viewed by bob, a non-administrator: answer checkboxes and feedback render for him too.
        String html = view("bob", question);
        // Three checkboxes split the page into four pieces: piece 0 is the text before the first
        // checkbox, and piece i holds checkbox i and what follows it, up to the next checkbox.
        String[] inputs = html.split("<input class=\"quiz-answer\" type=\"checkbox\"");
        assertEquals(4, inputs.length, html);
        // Pieces 1 and 3 are checked, matching answers "1, 3"; piece 2 must carry no "checked" at
        // all.
        assertTrue(inputs[1].contains("checked=\"checked\"") && !inputs[2].contains("checked") && inputs[3].contains("checked=\"checked\""), html);
        assertTrue(inputs[3].contains("<label") && inputs[3].contains("<p>three</p>"), html);
        // The feedback type "Wrong answer" becomes the "wrong" suffix in the class and id, and a
        // bold "Wrong." placed before the body.
        assertTrue(html.contains("quiz-feedback-wrong\"><div id=\"quiz-feedback-body-wrong\"><strong>Wrong.</strong> <p>Try again</p>"), html);

        // A free-text question whose body is one empty paragraph; it is expected to render a
        // review textarea and no checkboxes.
        long freeText = host.page("alice", "MAC", "Explain", macro("quiz-answers", "<ac:parameter ac:name=\"type\">Free text</ac:parameter>"
                + "<ac:rich-text-body><p/></ac:rich-text-body>"));
        assertTrue(view("alice", freeText).contains("<textarea class=\"textarea free-text-answer-review\">"));
    }

    /** A course for its administrators (bob gets the restriction), and the results of its participants. */
    @Test
    void courseAndCourseResults() throws Exception {
        // The page id doubles as the course id, as the data-course attribute checked below shows.
        long course = host.page("alice", "MAC", "Course one", macro("course", ""));
        String html = section(view("alice", course), "course");
        assertTrue(html.contains("data-course=\"" + course + "\"") && html.contains("data-licensed=\"false\"") && html.contains(UNLICENSED), html);
        assertTrue(html.contains("This course has no modules yet."), html);
        // bob is not a learning administrator, so the course macro shows him RESTRICTED.
        assertTrue(view("bob", course).contains(RESTRICTED));

        // bob is enrolled by calling the service bean directly, with key-alice as the third
        // argument, instead of going through a REST route.
        plugin.call(() -> plugin.getContext().getBean(CourseStateEntityService.class)
                .enroll(course, List.<ConfluenceUser>of(host.host.users().getUserByName("bob")), "key-alice"));
        long report = host.page("alice", "MAC", "Course results", macro("course-results-report", "<ac:parameter ac:name=\"courses\">" + course + "</ac:parameter>"));
        html = section(view("alice", report), "course-results-report");
        // bob's fresh enrolment shows as status 0, labelled "Not started".
        assertTrue(html.contains("<tr data-status=\"0\"><td>Course one</td><td>Bob Baker</td><td>Not started</td>"), html);
        // The users filter names key-carol, who was never enrolled, so the report has no rows and
        // prints "No participants."
        String onlyCarol = "<ac:parameter ac:name=\"courses\">" + course + "</ac:parameter><ac:parameter ac:name=\"users\">key-carol</ac:parameter>";
        assertTrue(view("alice", host.page("alice", "MAC", "Carol's results", macro("course-results-report", onlyCarol))).contains("No participants."));
    }

    /** Create-question, answers report and questions report on a quiz, without a licence. */
    @Test
    void quizReports() throws Exception {
        String html = view("alice", quiz);
        String create = section(html, "create-question");
        // The blueprint attribute must be present and non-empty, and the licence text still
        // appears next to it.
        assertTrue(create.contains("data-quiz=\"" + quiz + "\" data-space=\"MAC\" data-blueprint=\"")
                && !create.contains("data-blueprint=\"\"") && create.contains(UNLICENSED), create);
        String answers = section(html, "quiz-answers-report");
        // No one has answered the shared quiz, so the report is empty; data-page carries the quiz
        // page id.
        assertTrue(answers.contains("data-page=\"" + quiz + "\"") && answers.contains(UNLICENSED) && answers.contains("No answers yet."), answers);
        assertTrue(section(html, "quiz-questions-report").contains("No questions."), html);
        String bob = view("bob", quiz);
        // For bob the two administrator sections are left out entirely, not replaced by
        // RESTRICTED.
        assertFalse(bob.contains("class=\"quiz-questions-report\"") || bob.contains("class=\"create-question\""), bob);
    }

    /** The placeholders of the result and start pages. */
    @Test
    void resultAndStartElements() throws Exception {
        // "Score" and "Time Limit" are rendered as lowercase, hyphenated data-type values
        // ("time-limit"), as the next checks expect.
        long page = host.page("alice", "MAC", "Elements", macro("quiz-result-element", "<ac:parameter ac:name=\"type\">Score</ac:parameter>")
                + macro("quiz-start-element", "<ac:parameter ac:name=\"type\">Time Limit</ac:parameter>"));
        String html = view("bob", page);
        // Placeholders carry underscores where values will go ("_%", "_min _sec"); bob sees them,
        // with no admin rights needed.
        assertTrue(html.contains("<span class=\"quiz-result-element\" data-type=\"score\">_%</span>"), html);
        assertTrue(html.contains("<span class=\"quiz-start-element\" data-type=\"time-limit\">_min _sec</span>"), html);
    }

    /** The settings of a quiz for its administrators. */
    @Test
    void quizSettings() throws Exception {
        String html = section(view("alice", quiz), "quiz-settings");
        // The author key key-alice is rendered with the full name "Alice Archer".
        assertTrue(html.contains("<span class=\"quiz-author\" data-key=\"key-alice\">Alice Archer</span>"), html);
        assertTrue(html.contains("<td class=\"quiz-count\">2</td>") && html.contains("data-seconds=\"90\">1:30</td>"), html);
        // Only a due date was set, so data-due-days stays empty; the date is shown with 23:59 as
        // its time.
        assertTrue(html.contains("data-due-date=\"2030-01-31\" data-due-days=\"\">Jan 31, 2030 23:59</td>"), html);
        assertTrue(view("bob", quiz).contains(RESTRICTED));
    }

    /** A list of quizzes and a take-quiz button, shown without a licence as users run them. */
    @Test
    void quizzesAndTakeButton() throws Exception {
        long page = host.page("alice", "MAC", "All quizzes", macro("quizzes", "<ac:parameter ac:name=\"quizzes\">" + quiz + "</ac:parameter>")
                + macro("take-quiz-button", "<ac:parameter ac:name=\"quizid\">" + quiz + "</ac:parameter>"));
        String html = view("bob", page);
        String list = section(html, "quizzes");
        // The list entry links to the quiz and repeats its count (2 questions) and time limit
        // (1:30) from the shared quiz's settings.
        assertTrue(list.contains("<a href=\"/pages/viewpage.action?pageId=" + quiz + "\">Java quiz</a> <span class=\"quiz-count\">2 questions</span>"
                + " <span class=\"quiz-time-limit\">1:30</span></li>") && list.contains(UNLICENSED), list);
        String button = section(html, "take-quiz-button");
        // Without a licence the button has no element with "quiz-take" in it, only the quiz id and
        // the licence message.
        assertTrue(button.contains("data-quiz=\"" + quiz + "\"") && button.contains(UNLICENSED) && !button.contains("quiz-take"), button);
    }

    /** Sharing a quiz and the user's own quizzes, without a licence. */
    @Test
    void shareQuizAndUserQuizzes() throws Exception {
        assertTrue(section(view("alice", quiz), "share-quiz").contains(UNLICENSED));
        // Created by bob: user-quizzes lists the viewing user's own quizzes, and bob has none.
        long page = host.page("bob", "MAC", "My quizzes", macro("user-quizzes", ""));
        String html = section(view("bob", page), "user-quizzes");
        assertTrue(html.contains(UNLICENSED) && html.contains("You have no quizzes."), html);
    }

    /** The learning management item shows to learning administrators only. */
    @Test
    void learningManagementItem() throws Exception {
        // A page with no macros: the learning-management item comes from the page view itself.
        long page = host.page("alice", "MAC", "Plain", "<p>text</p>");
        assertTrue(view("alice", page).contains("id=\"learning-management\""));
        assertTrue(view("admin", page).contains("id=\"learning-management\""));
        // alice (named user) and admin see it, while bob, who is neither, does not.
        assertFalse(view("bob", page).contains("id=\"learning-management\""));
    }
}
