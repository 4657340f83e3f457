/*
 * Checks the HTML of the learner's course pages, the learning area, the profile tabs and the
 * administration pages. The host comes from Learning, and setup makes one lesson page and one quiz
 * of one question without a start page, grants alice learning administration, makes the developers
 * group and carol coauthors, and adds one category. Each test builds a fresh course from that
 * lesson and quiz through course(), enrols a user with Learning.enrolCourse and reads the pages
 * the returned link leads to, as that user.
 */
package com.norvonex.confluence.quiz;


import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.quiz.Learning.enrolCourse;
import static com.norvonex.confluence.quiz.Learning.page;
import static com.norvonex.confluence.quiz.Learning.qsd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The learner's course pages from the link of the course mail, the learning area, the profile tabs and the admin pages. */
class CoursePagesTest {
    /**
     * Shared by all tests; Learning starts it and stop closes it.
     */
    static TestHost host;
    static long lesson;
    static long quiz;
    static int category;

    @BeforeAll
    static void start() throws Exception {
        // Must run before the host is read from Learning and before any of the setup below.
        Learning.start();
        host = Learning.host;
        host.space("alice", "CRS");
        lesson = host.page("alice", "CRS", "Lesson one", "<p>Variables hold values.</p>");
        // Only the first element of what Learning.quiz returns is kept as the quiz id that modules
        // and pages are checked against.
        quiz = Learning.quiz("CRS", "Course quiz", "<ac:parameter ac:name=\"count\">1</ac:parameter>"
                + "<ac:parameter ac:name=\"skip-start-page\">true</ac:parameter>")[0];
        // adminPages expects exactly these entries on the permissions pages, and manageCategories
        // needs alice here to see the category page.
        Learning.rest("admin", "settings/permissions", Map.of("groups", "confluence-administrators", "users", "key-alice"));
        Learning.rest("admin", "settings/coauthors", Map.of("groups", "developers", "users", "key-carol"));
        // The REST answer's body is the new category's id, used by learningArea and
        // manageCategories.
        category = Integer.parseInt(Learning.rest("alice", "categories/add-category", Map.of("name", "Java")));
    }

    /**
     * Every course gets the same lesson and quiz, so tests tell courses apart by title.
     */
    static long course(String title) throws Exception {
        return Learning.course("CRS", title, lesson, quiz);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The course mail's link shows the start page; starting shows the modules; start=view shows the start page again. */
    @Test
    void courseFromMailLink() throws Exception {
        long course = course("Java course");
        // The link from the enrolment mail carries the qsd that identifies carol's enrolment.
        String link = enrolCourse(course, "carol");
        String html = page("carol", link);
        assertTrue(html.contains("<h1 class=\"course-title\">Java course</h1>") && html.contains("<div class=\"course-description\"><p>Learn *Java*</p></div>")
                && html.contains("<form class=\"course-start\""), html);
        html = page("carol", link + "&start=start");
        assertTrue(html.contains("data-status=\"1\"") && html.contains(">Lesson one</li>") && html.contains("Course quiz</li>"), html);
        assertTrue(page("carol", link + "&start=view").contains("<form class=\"course-start\""));
        // bob, not enrolled, is refused carol's link, and without a qsd the page reports an
        // invalid link.
        assertEquals(403, host.get("bob", link).status());
        assertTrue(page("carol", "/quiz/course/view.action").contains("This link is not valid."));
    }

    /** A course past its due date is overdue; a deleted course says so. */
    @Test
    void overdueAndDeletedCourse() throws Exception {
        long late = course("Late course");
        // A due date in the past makes the course overdue when its link is opened.
        Learning.rest("alice", "course/settings/due-date", Map.of("courseId", late, "value", "2020-01-31"));
        assertTrue(page("admin", enrolCourse(late, "admin")).contains("Late course: the due date has passed."));
        long gone = course("Gone course");
        String link = enrolCourse(gone, "admin");
        // The course page is deleted after enrolment, so the link now leads to a deleted page.
        TestHost.check(host.delete("alice", "/rest/api/content/" + gone));
        assertTrue(page("admin", link).contains("This page was deleted."));
    }

    /** A lesson module is shown and tracked; once it is done, the next module, a quiz, redirects to the quiz. */
    @Test
    void modulesAndProgress() throws Exception {
        long course = course("Module course");
        String link = enrolCourse(course, "bob");
        page("bob", link + "&start=start");
        String module = "/quiz/course/module.action?qsd=" + qsd(link);
        String html = page("bob", module);
        assertTrue(html.contains("data-module=\"" + lesson + "\"") && html.contains("Variables hold values."), html);
        // The course view marks the lesson as the current module.
        assertTrue(page("bob", link).contains("class=\"course-module current\" data-module=\"" + lesson + "\""));

        // Submitting the lesson's form completes it, so the module link moves on to the quiz.
        assertEquals("{\"value\":\"MODULE_ANSWERED\"}", Learning.rest("bob", "course/submit", Map.of("param", Learning.value(html, "param"),
                "pid", Learning.value(html, "pid"), "attempt", Learning.value(html, "attempt"))));
        TestHost.Response redirect = host.get("bob", module);
        assertEquals(302, redirect.status(), redirect.body());
        // The Location header may hold a full URL; page gets only the part from "/quiz/" on.
        String location = redirect.header("Location");
        assertTrue(location.contains("/quiz/course/viewQuiz.action?qsd="), location);
        html = page("bob", location.substring(location.indexOf("/quiz/")));
        // Status 1 shows the quiz started on the way through the course.
        assertTrue(html.contains("class=\"quiz\" data-quiz=\"" + quiz + "\" data-status=\"1\""), html);
    }

    /** The profile tabs list the user's courses and quizzes, with links to them. */
    @Test
    void profileTabs() throws Exception {
        long course = course("Profile course");
        enrolCourse(course, "carol");
        String profile = page("carol", "/users/viewmyprofile.action");
        assertTrue(profile.contains("href=\"/quiz/course/my-courses.action\">My courses</a>") && profile.contains("href=\"/quiz/test/my-quizzes.action\">My quizzes</a>"), profile);
        String html = page("carol", "/quiz/course/my-courses.action");
        // The list shows the course next to the notice that a licence is needed.
        assertTrue(html.contains("data-course=\"" + course + "\"") && html.contains("Profile course</a>")
                && html.contains("A licence for the Quiz plugin is needed for this."), html);
        // Enrolled in the quiz directly, carol sees it as not started, status 0.
        Learning.enrol(quiz, "carol");
        html = page("carol", "/quiz/test/my-quizzes.action");
        assertTrue(html.contains("data-quiz=\"" + quiz + "\" data-status=\"0\"><td>Course quiz</td>"), html);
        // bob, never enrolled in this course, does not see it.
        assertFalse(page("bob", "/quiz/course/my-courses.action").contains("Profile course"));
    }

    /** The learning area lists the courses open to self-enrolment, by category, and the user's own courses and quizzes. */
    @Test
    void learningArea() throws Exception {
        long course = course("Open course");
        // Type 1 opens the course to self-enrolment, so it shows under all courses.
        Learning.rest("alice", "course/settings/self-enrollment-type", Map.of("courseId", course, "type", 1));
        Learning.rest("alice", "course/settings/category/add", Map.of("courseId", course, "category", category));
        String html = page("bob", "/quiz/learning/courses.action");
        // Besides the self-enrol link and category link, no unresolved "quiz.status." key or
        // "$course" variable may remain, and bob gets no category management link.
        assertTrue(html.contains("data-tab=\"all_courses\"") && html.contains("<a href=\"/rest/quiz/1.0/course/self-enroll?courseId=" + course + "\">Open course</a>")
                && !html.contains("quiz.status.") && !html.contains("$course")
                && html.contains("<a href=\"/quiz/learning/courses.action?category=" + category + "\">Java</a>")
                && html.contains("A licence for the Quiz plugin is needed for this.") && !html.contains("manage-categories"), html);
        assertTrue(page("bob", "/quiz/learning/courses.action?category=" + category).contains("Open course</a>"));
        // A category id that matches no category lists none of these courses.
        assertFalse(page("bob", "/quiz/learning/courses.action?category=-1").contains("Open course"));
        enrolCourse(course, "bob");
        html = page("bob", "/quiz/learning/courses.action");
        // Once enrolled, the course shows bob's status as not started.
        assertTrue(html.contains("<span class=\"course-status\">Not started</span>") && !html.contains("$course"), html);
        html = page("bob", "/quiz/learning/my-courses.action");
        assertTrue(html.contains("data-tab=\"my-courses\"") && html.contains("<a href=\"/quiz/course/view.action?qsd="), html);
        assertTrue(page("bob", "/quiz/learning/my-quizzes.action").contains("data-tab=\"my-quizzes\""));
    }

    /** Managing the categories is for learning administrators only. */
    @Test
    void manageCategories() throws Exception {
        String html = page("alice", "/quiz/learning/manage-categories.action");
        assertTrue(html.contains("<li data-category=\"" + category + "\">") && html.contains("value=\"Java\"")
                && html.contains("action=\"/rest/quiz/1.0/categories/add-category\""), html);
        // bob is not a learning administrator and is refused.
        assertEquals(403, host.get("bob", "/quiz/learning/manage-categories.action").status());
    }

    /** The coauthors and the learning administrators, for administrators only, with their edit forms. */
    @Test
    void adminPages() throws Exception {
        String html = page("admin", "/admin/quiz/coauthors.action");
        assertTrue(html.contains("<li>developers</li>") && html.contains("<li data-key=\"key-carol\">Carol Clark</li>"), html);
        html = page("admin", "/admin/quiz/permissions.action");
        assertTrue(html.contains("<li>confluence-administrators</li>") && html.contains("<li data-key=\"key-alice\">Alice Archer</li>"), html);
        html = page("admin", "/admin/quiz/edit-permissions.action");
        assertTrue(html.contains("<input name=\"users\" value=\"key-alice\"/>") && html.contains("/rest/quiz/1.0/settings/permissions"), html);
        assertTrue(page("admin", "/admin/quiz/edit-coauthors.action").contains("<input name=\"groups\" value=\"developers\"/>"));
        // alice, a learning administrator but not a site administrator, is refused the
        // administration page.
        assertEquals(403, host.get("alice", "/admin/quiz/permissions.action").status());
    }
}
