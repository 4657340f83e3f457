/*
 * Seeds data shaped like older model versions and starts the quiz plugin on it, then checks what
 * the upgrade tasks made of that data. layOldData is handed to TestHost.start as a callback, so
 * the old rows and pages already exist when the plugin comes up. The seeding sets the static ids
 * quiz, first and second, and start() takes ao from the plugin afterwards; the tests read both.
 * Every test only reads entities or fetches a page, so they do not depend on each other's order.
 */
package com.norvonex.confluence.quiz;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import net.java.ao.DBParam;
import net.java.ao.Query;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Permissions;
import standin.TestHost;
import standin.ao.Ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin starts on data of model version 0 and brings it to version 7, task by task. */
class UpgradeTaskTest {
    /**
     * One day in milliseconds (86,400,000), used to place the seeded dates a set number of days
     * before NOW.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Fixed once when the class loads, so the seeded dates and the expected values in the
     * assertions share the same base and can be compared exactly.
     */
    static final long NOW = System.currentTimeMillis();
    static TestHost host;
    static ActiveObjects ao;
    /**
     * Page ids written by layOldData while the host starts and read by the tests; they are static
     * because the seeding callback is static.
     */
    static long quiz, first, second;

    @BeforeAll
    static void start() throws Exception {
        // The old data is laid through this callback so that it is in place before the plugin's
        // upgrade runs over it.
        host = TestHost.start(QuizMacroManager.class, UpgradeTaskTest::layOldData);
        // The ActiveObjects bean from the first plugin's context; the tests query the upgraded
        // tables through it.
        ao = host.host.plugins().get(0).getContext().getBean(ActiveObjects.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * A quiz with two labelled questions, from before the quiz-question map; course settings, a reminder and course
     * states, in the shape of their model versions (no self-enrolment type, entity type, status history or completed date).
     * The space is open to anonymous users: the start runs as no user, and the search finds what it may view.
     */
    static void layOldData(Host h) {
        ConfluenceUser alice = h.users().getUserByName("alice");
        Space space = h.contents().createSpace("OLD", "Old quizzes", alice);
        h.permissions().setSpacePermissions("OLD", "anonymous", List.of(Permissions.VIEWSPACE));
        first = question(h, space, "First question", alice);
        second = question(h, space, "Second question", alice);
        // The labels parameter names the label that both question pages carry, and questions-order
        // puts the second question before the first, so the test can tell the upgrade's order came
        // from this parameter and not from creation order.
        Page page = h.contents().createPage(space, "Old quiz", "<ac:structured-macro ac:name=\"quiz-settings\">"
                + "<ac:parameter ac:name=\"labels\">java</ac:parameter><ac:parameter ac:name=\"questions-order\">" + second + "," + first
                + "</ac:parameter></ac:structured-macro><ac:structured-macro ac:name=\"share-quiz\"/>", space.getHomePage(), alice);
        // The quiz label marks this page as a quiz for the search that the upgrade runs.
        h.contents().addLabel(page, new Label("quiz"));
        quiz = page.getId();

        // Opens tables for the old entities only, directly on the host database, under the same
        // table key whose model version is checked later; init creates the tables before any row
        // is written.
        Ao old = Ao.create(h.database(), "DDE40E", List.of(CourseSettings.class, QuizReminder.class, CourseStateEntity.class,
                CourseAnswers.class, CourseModule.class, CourseSection.class), null);
        old.init();
        // One global and one non-global course setting; the test expects self-enrolment types 1
        // and 0 to come out of these flags.
        old.create(CourseSettings.class, new DBParam("COURSE_ID", 1L), new DBParam("GLOBAL", true));
        old.create(CourseSettings.class, new DBParam("COURSE_ID", 2L), new DBParam("GLOBAL", false));
        // A reminder written without an entity type; afterwards it is expected to read as type 0.
        old.create(QuizReminder.class, new DBParam("STATE_ID", 1), new DBParam("QUIZ_ID", 1L), new DBParam("TIME", NOW), new DBParam("TYPE", 0));
        // Status 0, started three days ago, due yesterday, with no end date; the test expects
        // status 4 with the due date copied into the end date.
        state(old, 1, 0, NOW - 3 * DAY, null, NOW - DAY);
        // Status 3 with neither an end date nor a due date; the test expects it reset to status 0
        // with a single history entry.
        state(old, 2, 3, NOW - 3 * DAY, null, null);
        // Status 2 that ended yesterday; the test expects a three-entry history and a completed
        // date equal to the end date.
        state(old, 3, 2, NOW - 3 * DAY, NOW - DAY, null);
    }

    /**
     * Creates a question page that holds the quiz-answers macro and carries the question and java
     * labels, and returns its page id.
     */
    static long question(Host h, Space space, String title, ConfluenceUser creator) {
        Page page = h.contents().createPage(space, title, "<ac:structured-macro ac:name=\"quiz-answers\"/>", space.getHomePage(), creator);
        h.contents().addLabel(page, new Label("question"));
        h.contents().addLabel(page, new Label("java"));
        return page.getId();
    }

    /**
     * Every seeded state shares course 10, author 9 and deleted false, so only the user id tells
     * them apart; end and due are Long so that null can be stored.
     */
    static void state(Ao old, int userId, int status, long start, Long end, Long due) {
        old.create(CourseStateEntity.class, new DBParam("USER_ID", userId), new DBParam("COURSE_ID", 10L), new DBParam("AUTHOR", 9),
                new DBParam("STATUS", status), new DBParam("START_DATE", start), new DBParam("END_DATE", end),
                new DBParam("DUE_DATE", due), new DBParam("DELETED", false));
    }

    /**
     * Returns the first state found for the user id and throws an index exception if there is
     * none.
     */
    static CourseStateEntity state(int userId) {
        return ao.find(CourseStateEntity.class, Query.select().where("USER_ID = ?", userId))[0];
    }

    @Test
    void modelVersionIsSeven() {
        assertEquals(7, Ao.getModelVersion(host.host.database(), "DDE40E"));
    }

    /** The upgrade maps the quiz's labelled questions and puts them into one unnamed category in the quiz's question order. */
    @Test
    void questionsAreMappedCategorisedAndOrdered() {
        // Sorting by POSITION puts index 0 first in quiz order.
        QuizQuestionMap[] maps = ao.find(QuizQuestionMap.class, Query.select().where("QUIZ_ID = ?", quiz).order("POSITION ASC"));
        assertEquals(2, maps.length);
        // The second question comes first, as the questions-order parameter "second,first" laid
        // down.
        assertEquals(second, maps[0].getQuestionId());
        assertEquals(first, maps[1].getQuestionId());
        assertEquals(List.of(0, 1), List.of(maps[0].getPosition(), maps[1].getPosition()));
        QuestionCategory category = maps[0].getQuestionCategory();
        // The category name is empty, and both maps share one category id, so the upgrade made
        // exactly one category.
        assertEquals("", category.getName());
        assertEquals(category.getID(), maps[1].getQuestionCategory().getID());
    }

    /** The upgrade makes administrators and users learning administrators: bob sees the learning management item. */
    @Test
    void usersBecomeLearningAdministrators() throws Exception {
        // Fetches the quiz page as a logged-in user and looks for the learning-management element
        // id in the returned HTML.
        assertTrue(TestHost.check(host.get("bob", "/pages/viewpage.action?pageId=" + quiz)).body().contains("id=\"learning-management\""));
    }

    /** The upgrade takes self-enrolment from the global flag and marks old reminders as quiz reminders. */
    @Test
    void selfEnrolmentAndReminderType() {
        // Sorted by course id, so index 0 is course 1, seeded with GLOBAL true, and index 1 is
        // course 2.
        CourseSettings[] settings = ao.find(CourseSettings.class, Query.select().order("COURSE_ID ASC"));
        assertEquals(List.of(1, 0), List.of(settings[0].getSelfEnrollmentType(), settings[1].getSelfEnrollmentType()));
        assertEquals(0, ao.find(QuizReminder.class)[0].getTypeOfEntity());
    }

    /** The upgrade gives course states their enrolment date, status and history, and finished ones their completed date. */
    @Test
    void courseStatesGetStatusHistoryAndCompletedDate() {
        CourseStateEntity overdue = state(1);
        assertEquals(4, overdue.getStatus());
        assertEquals(NOW - DAY, overdue.getEndDate());
        assertEquals(NOW - 3 * DAY, overdue.getEnrolledDate());
        // History runs newest first; \d+ stands in for the time the upgrade set status 4, which
        // the test cannot know in advance.
        assertTrue(overdue.getStatusHistory().matches("4:\\d+,0:" + (NOW - 3 * DAY)), overdue.getStatusHistory());

        CourseStateEntity cancelled = state(2);
        assertEquals(0, cancelled.getStatus());
        // Only the enrolment entry remains, so the history can be compared as an exact string.
        assertEquals("0:" + (NOW - 3 * DAY), cancelled.getStatusHistory());

        CourseStateEntity finished = state(3);
        assertEquals(2, finished.getStatus());
        // Example: with NOW = T, the expected history is "2:(T-DAY),1:(T-3·DAY),0:(T-3·DAY)", so
        // both the start entry and the enrolment entry use the start date.
        assertTrue(finished.getStatusHistory().matches("2:" + (NOW - DAY) + ",1:" + (NOW - 3 * DAY) + ",0:" + (NOW - 3 * DAY)),
                finished.getStatusHistory());
        assertEquals(NOW - DAY, finished.getCompletedDate());
    }
}
