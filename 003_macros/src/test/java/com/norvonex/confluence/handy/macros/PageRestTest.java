/*
 * Calls the plugin's page REST endpoints under REST as different users and checks the storage,
 * versions and status codes that follow. One host with space DS is started for the class; content
 * reads a page's storage body and version through the Confluence content API, and MacrosTest
 * reuses it. The date test first renders the page under a licence, because the element id and page
 * version it sends come from the hd-id and hd-pv markers in that view. The other tests post forms
 * and compare answers without a licence.
 */
package com.norvonex.confluence.handy.macros;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.rest.DateResource;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Dates and tasks changed on a page, the server time, and what is new on a page, over REST. */
class PageRestTest {
    /**
     * Base path of the plugin's REST resource; the other test classes import it.
     */
    static final String REST = "/rest/handy-macros/1.0";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(DateResource.class);
        host.space("alice", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Takes the host as a parameter so that other test classes can pass their own.
     */
    static JsonNode content(TestHost host, long pageId) throws Exception {
        return TestHost.check(host.get("alice", "/rest/api/content/" + pageId + "?expand=body.storage,version")).json();
    }

    /** The date marked on the page view, a page properties cell and a task date are changed, each in a new version. */
    @Test
    void dates() throws Exception {
        // Four dates: one in a paragraph, two in page-properties cells (Owner and Due) and one in
        // a task. Only the Owner date is left unchanged.
        long page = host.page("alice", "DS", "Plan", "<p>Due <time datetime=\"2024-05-01\" /></p><ac:structured-macro ac:name=\"details\">"
                + "<ac:rich-text-body><table><tbody><tr><th>Owner</th><td><time datetime=\"2024-02-02\" /></td></tr><tr><th>Due</th><td>"
                + "<time datetime=\"2024-03-03\" /></td></tr></tbody></table></ac:rich-text-body></ac:structured-macro><ac:task-list><ac:task>"
                + "<ac:task-id>1</ac:task-id><ac:task-status>incomplete</ac:task-status><ac:task-body>call <time datetime=\"2024-04-04\" />"
                + "</ac:task-body></ac:task></ac:task-list>");
        // Editing is restricted, so bob, who may not edit, is refused below.
        host.restrictEditing(page);
        // The markers appear only under a licence, so one is set just for this view and removed
        // right after; the PUT calls below run without it.
        host.license();
        String view = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        host.host.licences().set("com.norvonex.confluence.handy.macros", null);
        // Group 1 captures the element id and group 2 the page version of the marker around the
        // 2024-05-01 date.
        Matcher marker = Pattern.compile("hd-id=\"(\\d+)\" hd-pid=\"" + page + "\" hd-pv=\"(\\d+)\"><time datetime=\"2024-05-01\"").matcher(view);
        assertTrue(marker.find(), view);

        TestHost.check(host.form("alice", "PUT", REST + "/date", Map.of("contentId", page, "pageVersion", marker.group(2), "elementId", marker.group(1),
                "date", "2025-01-01")));
        // The properties cell is picked by its column name, Due, so the Owner date stays as it
        // was.
        TestHost.check(host.form("alice", "PUT", REST + "/date/ppr", Map.of("contentId", page, "elementId", 0, "date", "2025-03-03", "colName", "Due")));
        TestHost.check(host.form("alice", "PUT", REST + "/date/task", Map.of("contentId", page, "taskId", 1, "elementId", 0, "date", "2025-04-04")));
        JsonNode saved = content(host, page);
        String storage = saved.path("body").path("storage").path("value").asText();
        // Three saves over version 1 give version 4, one version per change.
        assertEquals(4, saved.path("version").path("number").asInt());
        // Saved storage writes each time element as an open and close pair rather than
        // self-closing.
        assertTrue(storage.contains("<p>Due <time datetime=\"2025-01-01\"></time></p>") && storage.contains("<time datetime=\"2024-02-02\"></time>")
                && storage.contains("<th>Due</th><td><time datetime=\"2025-03-03\"></time>") && storage.contains("call <time datetime=\"2025-04-04\"></time>"), storage);

        // An empty date answers 304 and saves nothing.
        assertEquals(304, host.form("alice", "PUT", REST + "/date", Map.of("contentId", page, "pageVersion", 1, "elementId", 0, "date", "")).status());
        assertEquals(403, host.form("bob", "PUT", REST + "/date/task", Map.of("contentId", page, "taskId", 1, "elementId", 0, "date", "2026-01-01")).status());
        assertEquals(404, host.form("alice", "PUT", REST + "/date/ppr", Map.of("contentId", 987654, "elementId", 0, "date", "2026-01-01", "colName", "Due")).status());
        // None of the three refused calls added a version.
        assertEquals(4, content(host, page).path("version").path("number").asInt());
    }

    /** A new task goes after the one named, with the next id free on the page; an empty summary adds none. */
    @Test
    void newTask() throws Exception {
        // Existing task ids are 3 and 7, not in sequence.
        long page = host.page("alice", "DS", "Tasks", "<ac:task-list><ac:task><ac:task-id>3</ac:task-id><ac:task-status>complete</ac:task-status>"
                + "<ac:task-body>one</ac:task-body></ac:task><ac:task><ac:task-id>7</ac:task-id><ac:task-status>incomplete</ac:task-status>"
                + "<ac:task-body>two</ac:task-body></ac:task></ac:task-list>");
        // lastTaskId 3 puts the new task right after task 3. Its id is 8, one above the highest id
        // on the page, 7.
        JsonNode task = TestHost.check(host.post("alice", REST + "/task", Map.of("contentId", page, "lastTaskId", 3, "summary", "new <strong>one</strong>"))).json();
        assertEquals(8, task.path("id").asInt());
        assertEquals("new <strong>one</strong>", task.path("view").asText());
        assertTrue(content(host, page).path("body").path("storage").path("value").asText().contains("<ac:task-body>one</ac:task-body></ac:task><ac:task>"
                + "<ac:task-id>8</ac:task-id><ac:task-status>incomplete</ac:task-status><ac:task-body>new <strong>one</strong></ac:task-body></ac:task><ac:task><ac:task-id>7"));
        // A blank summary answers 304, and the page stays at version 2.
        assertEquals(304, host.post("alice", REST + "/task", Map.of("contentId", page, "lastTaskId", 8, "summary", " ")).status());
        assertEquals(2, content(host, page).path("version").path("number").asInt());
        long plain = host.page("alice", "DS", "No tasks", "<p>Plan</p>");
        // A page with no task list gets the new task appended after its content.
        TestHost.check(host.post("alice", REST + "/task", Map.of("contentId", plain, "lastTaskId", 0, "summary", "first")));
        String storage = content(host, plain).path("body").path("storage").path("value").asText();
        assertTrue(storage.startsWith("<p>Plan</p><ac:task>") && storage.contains("<ac:task-body>first</ac:task-body>"), storage);
    }

    /** The server's time, to anyone. */
    @Test
    void timestamp() throws Exception {
        long before = System.currentTimeMillis();
        // Asked with no user, and the body is the time in milliseconds.
        long time = Long.parseLong(TestHost.check(host.get(null, REST + "/timestamp")).body());
        // The server time must fall between the local times taken before and after the call.
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }

    /** The version a user last viewed, and who changed the page after it and how often; nothing for a page that does not exist. */
    @Test
    void whatIsNew() throws Exception {
        // Versions 2 and 4 are bob's, and version 3 is carol's.
        long page = host.page("alice", "DS", "News", "<p>1</p>");
        host.edit("bob", page, "<p>2</p>");
        host.edit("carol", page, "<p>3</p>");
        host.edit("bob", page, "<p>4</p>");
        // Alice records version 1 as the one she last viewed.
        TestHost.check(host.form("alice", "PUT", REST + "/diff", Map.of("version", 1, "contentId", page)));
        assertEquals("1", TestHost.check(host.get("alice", REST + "/diff/version?contentId=" + page)).body());
        // Bob has recorded no version, so the answer is -1.
        assertEquals("-1", TestHost.check(host.get("bob", REST + "/diff/version?contentId=" + page)).body());
        JsonNode contributors = TestHost.check(host.get("alice", REST + "/diff/contributors?version=1&contentId=" + page)).json();
        assertEquals(2, contributors.size());
        // Contributors after version 1 in the order returned: bob with 2 changes, then carol with
        // 1.
        assertEquals("bob 2, carol 1", contributors.get(0).path("name").asText() + " " + contributors.get(0).path("count").asInt() + ", "
                + contributors.get(1).path("name").asText() + " " + contributors.get(1).path("count").asInt());
        // For a page id with no page, recording answers 403.
        assertEquals(403, host.form("alice", "PUT", REST + "/diff", Map.of("version", 1, "contentId", 987654)).status());
    }
}
