/*
 * Tests the course enrolment REST endpoints against one licensed host with one space, shared by
 * all tests. Each test builds its own course through course(), which creates the course page from
 * the blueprint, reads a section id from its rendered view and adds one new page as a module
 * there. post and json prefix the quiz REST base; post returns the response unchecked, so tests
 * can assert refusals. selfEnrol yields the qsd value of the enrolment link, whose rid and uid,
 * read through Mails.params, tell enrolments and students apart.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Behind the licence check: authors enrol learners in courses, learners enrol themselves and complete modules. */
class CourseEnrolmentTest {
    /**
     * Started once in start and closed in stop, so state left by one test, such as sent mails, is
     * seen by the next.
     */
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(QuizMacroManager.class);
        host.license();
        host.space("alice", "CEN");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A course of the blueprint (only alice may view it) with one page module; answers its id. */
    static long course(String title) throws Exception {
        long course = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", "CEN", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:course-blueprint",
                        "title", title, "context", Map.of("desc", "About " + title)))).json().path("id").asLong();
        // The greedy leading (?s).* makes replaceAll keep the last data-section number in the
        // page; with no match the whole HTML would be passed on as sectionId.
        String view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + course)).body();
        long page = host.page("alice", "CEN", title + " intro", "<p>Read this first.</p>");
        // The new page becomes the course's only module, in the section read above.
        TestHost.check(post("alice", "course/module/add", Map.of("courseId", course, "pageId", page, "type", 0,
                "sectionId", view.replaceAll("(?s).*data-section=\"(\\d+)\".*", "$1"))));
        return course;
    }

    /**
     * The response is not checked here, so callers can assert error statuses such as 403 or 500.
     */
    static TestHost.Response post(String user, String path, Map<String, ?> form) throws Exception {
        return host.post(user, "/rest/quiz/1.0/" + path, form);
    }

    static JsonNode json(String user, String path, Map<String, ?> form) throws Exception {
        return TestHost.check(post(user, path, form)).json();
    }

    /**
     * Calling it twice for the same user and course lets a test compare the two rids.
     */
    static String selfEnrol(String user, long course) throws Exception {
        return qsd(TestHost.check(host.get(user, "/rest/quiz/1.0/course/self-enroll?courseId=" + course)).json().path("url").asText());
    }

    /** Users, a group's members and an address are enrolled, mailed and get a workbox item; those already in are reported. */
    @Test
    void enrolUsersAndGroups() throws Exception {
        long course = course("Databases");
        // Mails sent so far are counted first, so Mails.mail only searches mails sent after the
        // enrolment below.
        int sent = host.mails().size();
        JsonNode result = json("alice", "course/enroll", Map.of("courseId", course, "desc", "Welcome", "users", "carol",
                "groups", "developers", "emails", "dave@example.org"));
        // carol and the address account for 2, so the developers group contributes the other 2
        // members, bob among them, as his mail and workbox item show.
        assertEquals(4, result.path("enrolledCount").asInt(), result.toString());
        String mail = Mails.mail(host, sent, "bob@example.com", "/quiz/course/view.action?qsd=");
        assertTrue(mail.contains("<h2>Databases</h2>") && mail.contains("Welcome"), mail);
        Mails.mail(host, sent, "dave@example.org", "/quiz/course/view.action?qsd=");
        assertTrue(TestHost.check(host.get("bob", "/rest/mywork/1/notification")).body().contains("Databases"));
        assertTrue(TestHost.check(host.get("bob", "/quiz/course/view.action?qsd=" + qsd(mail))).body().contains("Databases"));

        // Enrolling bob again enrols no one and lists him among unenrolledUsers.
        result = json("alice", "course/enroll", Map.of("courseId", course, "desc", "Again", "users", "bob"));
        assertEquals("{\"enrolledCount\":0,\"unenrolledUsers\":[{\"key\":\"key-bob\",\"userName\":\"bob\",\"fullName\":\"Bob Baker\",\"userImg\":\"\"}]}",
                result.toString());
        // carol, though enrolled, is not an author and may not enrol anyone.
        assertEquals(403, post("carol", "course/enroll", Map.of("courseId", course, "users", "carol")).status());
    }

    /** A learner of the groups allowed enrols themself, starts the course and completes its module, once. */
    @Test
    void selfEnrolAndCompleteModule() throws Exception {
        long course = course("Networks");
        // With type 3 limited to developers, carol, outside that group, is refused below.
        TestHost.check(post("alice", "course/settings/self-enrollment-type", Map.of("courseId", course, "type", 3, "groups", "developers")));
        assertEquals(403, host.get("carol", "/rest/quiz/1.0/course/self-enroll?courseId=" + course).status());
        String qsd = selfEnrol("bob", course);
        // The second self-enrolment answers the same rid, so bob is enrolled once.
        assertEquals(params(qsd).getRid(), params(selfEnrol("bob", course)).getRid(), "enrolled once");

        // The course is started first, since the module page follows this step.
        TestHost.check(host.get("bob", "/quiz/course/view.action?qsd=" + qsd + "&start=start"));
        String module = TestHost.check(host.get("bob", "/quiz/course/module.action?qsd=" + qsd)).body();
        assertTrue(module.contains("Read this first."), module);
        // The hidden form values are read from the module page, as a browser would send them.
        Map<String, String> form = Map.of("param", value(module, "param"), "pid", value(module, "pid"), "attempt", value(module, "attempt"));
        // carol posting bob's form fails, as the link belongs to bob.
        assertEquals(500, post("carol", "course/submit", form).status(), "not carol's link");
        assertEquals("MODULE_ANSWERED", json("bob", "course/submit", form).path("value").asText());
        // A second submit of the same form no longer answers the module.
        assertEquals("MODULE_NOT_ANSWERED", json("bob", "course/submit", form).path("value").asText());
        String view = TestHost.check(host.get("bob", "/quiz/course/view.action?qsd=" + qsd)).body();
        // Status 2 is the number StatusHistoryHelper uses for finished.
        assertTrue(view.contains("data-status=\"2\""), view);
    }

    /** Participant stats of the courses the user may view; an author's due date change mails the enrolled; enrolments are deleted. */
    @Test
    void participantsDueDateAndDeletion() throws Exception {
        long course = course("Compilers");
        // Type 2 with no groups lets both bob and carol enrol themselves.
        TestHost.check(post("alice", "course/settings/self-enrollment-type", Map.of("courseId", course, "type", 2, "groups", "")));
        String bob = selfEnrol("bob", course);
        String carol = selfEnrol("carol", course);
        List<Integer> students = List.of(params(bob).getUid(), params(carol).getUid());
        Map<String, ?> both = Map.of("courseIds", course, "studentIds", students);
        // alice counts both enrolled students; carol, who may not view the course, counts none.
        assertEquals("2", TestHost.check(post("alice", "course/total-participant-stats", both)).body());
        assertEquals("0", TestHost.check(post("carol", "course/total-participant-stats", both)).body());
        String query = "course/participant-stats?courseIds=" + course + "&studentIds=" + students.get(0) + "&studentIds=" + students.get(1);
        JsonNode stats = TestHost.check(host.get("alice", "/rest/quiz/1.0/" + query)).json();
        assertTrue(stats.size() == 2 && stats.toString().contains("\"fullName\":\"Bob Baker\"") && stats.path(0).path("courseId").asLong() == course, stats.toString());
        // For the same query, carol gets an empty list.
        assertEquals("[]", TestHost.check(host.get("carol", "/rest/quiz/1.0/" + query)).body());

        // Counted again so only the due date mail is searched.
        int sent = host.mails().size();
        // With updateEnrolled set, the enrolled are mailed, and the mail must show the new date's
        // year.
        TestHost.check(post("alice", "course/settings/due-date", Map.of("courseId", course, "value", "2031-03-01", "updateEnrolled", true)));
        assertTrue(Mails.mail(host, sent, "carol@example.com", "mail-due-date").contains("2031"));

        assertEquals(403, post("carol", "course/answers/remove", Map.of("courseId", course, "ids", params(bob).getRid())).status());
        // Removing bob's enrolment by rid drops the count from 2 to 1.
        TestHost.check(post("alice", "course/answers/remove", Map.of("courseId", course, "ids", params(bob).getRid())));
        assertEquals("1", TestHost.check(post("alice", "course/total-participant-stats", both)).body());
        assertTrue(TestHost.check(host.get("carol", "/quiz/course/my-courses.action")).body().contains(">Compilers</a>"));
        // carol removes her own enrolment without a courseId, and the course leaves her course
        // list.
        TestHost.check(post("carol", "course/answers/remove", Map.of("ids", params(carol).getRid())));
        assertFalse(TestHost.check(host.get("carol", "/quiz/course/my-courses.action")).body().contains(">Compilers</a>"));
    }
}
