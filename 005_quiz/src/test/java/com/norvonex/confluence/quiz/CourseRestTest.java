/*
 * Starts the quiz plugin in a test host once and drives its course REST over HTTP as different
 * users, checking status codes, exact bodies, rendered course pages and settings read back through
 * the plugin's own services. The setup makes alice a learning administrator and then creates one
 * course and one quiz in space CRS; their ids are static and shared by several tests. Tests that
 * reshape structure or settings create their own courses instead. Changes to shared state are
 * mostly undone within each test: coauthors are cleared again and every category added to the
 * shared course is removed.
 */
package com.norvonex.confluence.quiz;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.service.course.CourseCategoryService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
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

/** The course REST, the global settings and the refusals of enrolment without a licence. */
class CourseRestTest {
    /**
     * Set once in start and reused by every test; closed in stop.
     */
    static TestHost host;
    static Plugin plugin;
    /**
     * Page id of the course page made in start, shared by several tests.
     */
    static long course;
    static long quiz;

    @BeforeAll
    static void start() throws Exception {
        // The first plugin the host lists is taken as the quiz plugin; its Spring context is used
        // to reach services directly.
        host = TestHost.start(QuizMacroManager.class);
        plugin = host.host.plugins().get(0);
        host.space("alice", "CRS");
        // Admin grants learning-administrator rights to alice alongside the administrators group.
        // The later category and course calls made as alice depend on this grant.
        TestHost.check(post("admin", "settings/permissions", Map.of("groups", "confluence-administrators", "users", "key-alice")));
        course = create("alice", "course-blueprint", "Programming", Map.of("desc", "Learn to program"));
        // Stays without questions, which the empty-quiz checks of courseStructure rely on.
        quiz = create("alice", "quiz-blueprint", "Loops", Map.of("desc", "", "courseid", ""));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Posts JSON to the blueprint create-content endpoint in space CRS, prefixing the blueprint
     * name with the plugin key. It returns the id from the JSON reply; Jackson's path().asLong()
     * gives 0 if the reply has no id.
     */
    static long create(String user, String blueprint, String title, Map<String, String> context) throws Exception {
        return TestHost.check(host.json(user, "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", "CRS", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:" + blueprint,
                        "title", title, "context", context))).json().path("id").asLong();
    }

    /**
     * Returns the raw response unchecked, so callers can assert refusals such as 403.
     */
    static TestHost.Response post(String user, String path, Map<String, ?> form) throws Exception {
        return host.post(user, "/rest/quiz/1.0/" + path, form);
    }

    /**
     * Checks the response and returns its body, for endpoints whose text is compared exactly.
     */
    static String get(String user, String path) throws Exception {
        return TestHost.check(host.get(user, "/rest/quiz/1.0/" + path)).body();
    }

    /**
     * Fetches anew on each call, so an assertion's failure message shows a fresh render.
     */
    static String coursePage() throws Exception {
        return TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + course)).body();
    }

    /**
     * Reads the shared course's stored settings inside plugin.call, bypassing the REST layer.
     */
    static CourseSettings settings() throws Exception {
        return plugin.call(() -> plugin.getContext().getBean(CourseSettingsService.class).get(course).get());
    }

    /** Administrators name the learning administrators and the coauthors, who may then view new quizzes. */
    @Test
    void learningAdministratorsAndCoauthors() throws Exception {
        // bob is not among the named users; alice may manage courses but not name coauthors, which
        // needs admin.
        assertEquals(403, post("bob", "settings/permissions", Map.of("users", "bob")).status());
        assertEquals(403, post("alice", "settings/coauthors", Map.of("groups", "developers")).status());
        assertEquals(403, post("bob", "categories/add-category", Map.of("name", "Mine")).status(), "bob is no learning administrator now");

        // After this, a quiz created by alice is visible to bob (200) and not to carol (404), so
        // the coauthor grant covers bob but not carol.
        TestHost.check(post("admin", "settings/coauthors", Map.of("groups", "developers")));
        long shared = create("alice", "quiz-blueprint", "Shared", Map.of("desc", "", "courseid", ""));
        assertEquals(200, host.get("bob", "/pages/viewpage.action?pageId=" + shared).status());
        assertEquals(404, host.get("carol", "/pages/viewpage.action?pageId=" + shared).status());
        // Posting an empty form clears the coauthors again, so later tests see none.
        TestHost.check(post("admin", "settings/coauthors", Map.of()));

        assertEquals("true", get("alice", "settings/check-user-access-to-cq-entities"));
        assertEquals("false", get("carol", "settings/check-user-access-to-cq-entities"));
        // The host runs without a data center licence; enrolmentNeedsLicence depends on this.
        assertEquals("false", get("alice", "settings/check-dc-license"));
    }

    /** Learning administrators add, rename, order and delete course categories, and see which courses use one. */
    @Test
    void courseCategories() throws Exception {
        // The category is created misspelled so the rename below shows up in every later read. The
        // endpoint answers the new id as plain text.
        int sience = Integer.parseInt(TestHost.check(post("alice", "categories/add-category", Map.of("name", "Sience"))).body());
        int arts = Integer.parseInt(TestHost.check(post("alice", "categories/add-category", Map.of("name", "Arts"))).body());
        TestHost.check(post("alice", "categories/update-category", Map.of("id", sience, "name", "Science")));
        // Arts is put first; the service listing below must follow this order rather than creation
        // order.
        TestHost.check(post("alice", "categories/reorder", Map.of("ids", List.of(arts, sience))));
        TestHost.check(post("alice", "course/settings/category/add", Map.of("courseId", course, "category", sience)));
        TestHost.check(post("alice", "course/settings/category/add", Map.of("courseId", course, "category", arts)));
        // Usage answers a JSON array of id and name for each course that holds the category.
        assertEquals("[{\"id\":" + course + ",\"name\":\"Programming\"}]", get("alice", "categories/usage-category?id=" + sience));
        // The page may list categories in either order, so both are accepted; (?s) lets .* span
        // line breaks.
        assertTrue(coursePage().matches("(?s).*Categories: (Arts, Science|Science, Arts)</p>.*"), coursePage());
        assertEquals(List.of("Arts", "Science"), plugin.call(() -> java.util.Arrays.stream(plugin.getContext()
                .getBean(CourseCategoryService.class).getCategories()).map(CourseCategory::getName).toList()));

        // Deleting the Arts category also takes it off the course. Once Science is removed as
        // well, the page loses its whole categories block.
        TestHost.check(post("alice", "categories/delete-category", Map.of("id", arts)));
        TestHost.check(post("alice", "course/settings/category/delete", Map.of("courseId", course, "category", sience)));
        assertEquals("[]", get("alice", "categories/usage-category?id=" + sience));
        assertFalse(coursePage().contains("course-categories"), coursePage());
        // Usage is a read, yet bob is still refused with 403.
        assertEquals(403, host.get("bob", "/rest/quiz/1.0/categories/usage-category?id=" + sience).status());
    }

    /** Sections and modules of a course are added, renamed, ordered and removed; its quiz without questions is found. */
    @Test
    void courseStructure() throws Exception {
        // A separate course keeps the shared course's structure untouched.
        long structured = create("alice", "course-blueprint", "Structured", Map.of("desc", ""));
        String view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + structured)).body();
        // The greedy leading .* makes this capture the last data-section id in the page. The
        // ordering checks below treat it as the course's starting section.
        int first = Integer.parseInt(view.replaceAll("(?s).*data-section=\"(\\d+)\".*", "$1"));
        // Adding a section answers its new id as plain text.
        int second = Integer.parseInt(TestHost.check(post("alice", "course/section/add", Map.of("courseId", structured))).body());
        TestHost.check(post("alice", "course/section/rename", Map.of("courseId", structured, "id", second, "name", "Advanced")));
        // The new section is placed ahead of the starting one; the page regex below checks this
        // order.
        TestHost.check(post("alice", "course/section/reorder", Map.of("courseId", structured, "ids", List.of(second, first))));
        // Type 1 adds the page as a quiz module. The JSON reply carries the module id and an
        // emptyQuiz flag, true here because the shared quiz has no questions.
        JsonNode quizModule = TestHost.check(post("alice", "course/module/add",
                Map.of("courseId", structured, "pageId", quiz, "type", 1, "sectionId", second))).json();
        assertTrue(quizModule.path("emptyQuiz").asBoolean(), quizModule.toString());
        long page = host.page("alice", "CRS", "Reading", "<p>read</p>");
        // Type 0 adds a plain page module, placed in the starting section.
        int reading = TestHost.check(post("alice", "course/module/add",
                Map.of("courseId", structured, "pageId", page, "type", 0, "sectionId", first))).json().path("id").asInt();
        // Moves the reading module, named by id, into the Advanced section, whose order becomes
        // reading then quiz.
        TestHost.check(post("alice", "course/module/reorder", Map.of("courseId", structured,
                "ids", List.of(reading, quizModule.path("id").asInt()), "id", reading, "sectionId", second)));
        // The check names the quiz without questions by key and title; once that module is gone it
        // answers an empty body.
        assertEquals("{\"key\":" + quiz + ",\"name\":\"Loops\"}", get("alice", "course/check-empty-quiz?courseId=" + structured));
        view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + structured)).body();
        // Advanced must come first and hold Reading, then Loops with its empty-quiz marker, then
        // the starting section.
        assertTrue(view.matches("(?s).*data-section=\"" + second + "\">\\s*<h3>Advanced</h3>.*>Reading</a>.*>Loops</a> <span class=\"course-empty-quiz\">"
                + ".*data-section=\"" + first + "\">.*"), view);

        // One bulk call removes the starting section and the quiz module. Reading survives because
        // it was moved out of that section.
        TestHost.check(post("alice", "course/bulk/remove", Map.of("courseId", structured, "sectionIds", List.of(first),
                "moduleIds", List.of(quizModule.path("id").asInt()))));
        view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + structured)).body();
        assertTrue(view.contains(">Reading</a>") && !view.contains(">Loops</a>") && !view.contains("data-section=\"" + first + "\""), view);
        assertEquals("", get("alice", "course/check-empty-quiz?courseId=" + structured));
        TestHost.check(post("alice", "course/module/remove", Map.of("courseId", structured, "id", reading)));
        // With its last module and section gone, the page shows the empty-course text.
        TestHost.check(post("alice", "course/section/remove", Map.of("courseId", structured, "id", second)));
        view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + structured)).body();
        assertTrue(view.contains("This course has no modules yet.") && !view.contains("data-section=\"" + second + "\""), view);
        assertEquals(403, post("carol", "course/section/add", Map.of("courseId", structured)).status());
        // A course id that does not exist is refused with 403 even for alice.
        assertEquals(403, post("alice", "course/section/add", Map.of("courseId", 999999)).status());
    }

    /** A course's description, order, reminder, self-enrolment, image and due date are set by its editors. */
    @Test
    void courseSettings() throws Exception {
        // A separate course keeps the shared course's settings unchanged.
        long set = create("alice", "course-blueprint", "Settings", Map.of("desc", "old"));
        TestHost.check(post("alice", "course/settings/desc", Map.of("courseId", set, "value", "New description")));
        TestHost.check(post("alice", "course/settings/order", Map.of("courseId", set, "value", 3)));
        TestHost.check(post("alice", "course/settings/reminder-desc", Map.of("courseId", set, "value", "Keep going")));
        TestHost.check(post("alice", "course/settings/reminder-days", Map.of("courseId", set, "value", 5, "updateEnrolled", false)));
        // Self-enrolment type 3 with empty groups is refused; the same type with a group is
        // accepted.
        assertEquals(403, post("alice", "course/settings/self-enrollment-type", Map.of("courseId", set, "type", 3, "groups", "")).status(),
                "specific groups need groups");
        TestHost.check(post("alice", "course/settings/self-enrollment-type", Map.of("courseId", set, "type", 3, "groups", "developers")));
        // The image goes up as a base64 data URI of the bytes of "cover". The reply is a JSON
        // string holding the URL at which the image is served.
        String image = TestHost.check(host.json("alice", "POST", "/rest/quiz/1.0/course/settings/image", Map.of("name", "cover.png",
                "courseId", set, "imageDataURI", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString("cover".getBytes())))).json().asText();
        // The due date is sent as ISO text; the page shows it with the month's short name.
        TestHost.check(post("alice", "course/settings/due-date", Map.of("courseId", set, "value", "2031-05-01", "updateEnrolled", false)));
        // Due days is sent as text and comes back as text from the stored settings.
        TestHost.check(post("alice", "course/settings/due-days", Map.of("courseId", set, "value", "10")));
        assertEquals(403, post("bob", "course/settings/desc", Map.of("courseId", set, "value", "Bob's")).status());

        String view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + set)).body();
        assertTrue(view.contains("<img class=\"course-image\" src=\"" + image + "\"") && view.contains(">New description</div>")
                && view.contains("class=\"course-due-date\">Due date: May 01, 2031"), view);
        // Fetching the returned URL yields the original bytes.
        assertEquals("cover", TestHost.check(host.get("alice", image)).body());
        CourseSettings settings = plugin.call(() -> plugin.getContext().getBean(CourseSettingsService.class).get(set).get());
        // All stored values are compared at once as one list, so a mismatch shows every field side
        // by side.
        assertEquals(List.of(3, "Keep going", 5, 3, "developers", "2031-05-01", "10"), List.of(settings.getOrder(), settings.getReminderDesc(),
                settings.getReminderDays(), settings.getSelfEnrollmentType(), settings.getSelfEnrollmentGroups(), settings.getDueDate(), settings.getDueDays()));
    }

    /** Courses are found by title among those the user may view; the probe tells whether all of them may be viewed. */
    @Test
    void courseSearchAndProbe() throws Exception {
        // Title search matches on a prefix of the title; carol, who may not view the course, gets
        // an empty array.
        assertEquals("[{\"key\":" + course + ",\"name\":\"Programming\"}]", get("alice", "course/search?title=Program"));
        assertEquals("[]", get("carol", "course/search?title=Program"));
        assertEquals("true", get("alice", "course/can-edit-courses?ids=" + course));
        assertEquals("false", get("carol", "course/can-edit-courses?ids=" + course));
        // The author filter probes every course by alice, and carol may not edit them.
        assertEquals("false", get("carol", "course/can-edit-courses?author=key-alice"));
    }

    /** Without a licence: enrolling users and enrolling oneself are refused as users run them. */
    @Test
    void enrolmentNeedsLicence() throws Exception {
        // Type 1 is accepted with empty groups, unlike type 3. This setting stays on the shared
        // course.
        TestHost.check(post("alice", "course/settings/self-enrollment-type", Map.of("courseId", course, "type", 1, "groups", "")));
        assertEquals(403, post("alice", "course/enroll", Map.of("courseId", course, "users", "bob")).status());
        // Both refusals follow from the missing licence that check-dc-license reports.
        assertEquals(403, host.get("bob", "/rest/quiz/1.0/course/self-enroll?courseId=" + course).status());
    }
}
