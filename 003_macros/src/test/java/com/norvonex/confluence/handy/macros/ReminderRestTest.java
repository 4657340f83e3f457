/*
 * Exercises the reminder REST resource on one page whose editing is restricted, first without a
 * licence and then with one. The page is created once as alice, and unlicense removes the licence
 * after each test, so neither test depends on the other's licence state. reminder builds the
 * create form that both tests share; only its description differs. The licensed test follows one
 * reminder from creation through a change, a new next date and a clone, and then sends a test
 * mail.
 */
package com.norvonex.confluence.handy.macros;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.rest.reminder.ReminderMacroResource;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reminders over REST, behind the UPM licence. */
class ReminderRestTest {
    static final String REMINDERS = REST + "/reminder-macro";
    /**
     * Fixed due date in milliseconds. Reads return it unchanged, and next-date below moves it by
     * 86400000, one day.
     */
    static final long MAY_2031 = 1935900000000L;
    static TestHost host;
    static long page;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(ReminderMacroResource.class);
        host.space("alice", "DS");
        page = host.page("alice", "DS", "Report", "<p>x</p>");
        // Editing is restricted so that bob is refused every write below, though he may read.
        host.restrictEditing(page);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @AfterEach
    void unlicense() {
        host.host.licences().set("com.norvonex.confluence.handy.macros", null);
    }

    /**
     * Users and groups are sent as single strings; reads return groups as a list and users as
     * objects with a key.
     */
    static Map<String, Object> reminder(String desc) {
        return Map.of("contentId", page, "users", "key-alice", "groups", "confluence-users", "date", MAY_2031, "type", 3, "dayOfWeek", 2,
                "desc", desc, "showDesc", true);
    }

    /** As users run them without a licence: creating answers false, reading {licensed:false}, the rest 403. */
    @Test
    void unlicensed() throws Exception {
        // Creating without a licence succeeds but answers the text false, with no id.
        assertEquals("false", TestHost.check(host.post("alice", REMINDERS, reminder("Send it"))).body());
        assertEquals("{\"licensed\":false}", TestHost.check(host.get("alice", REMINDERS + "/1?contentId=" + page)).body());
        // Every other call is refused with 403 while unlicensed.
        assertEquals(403, host.form("alice", "PUT", REMINDERS + "/1", reminder("Changed")).status());
        assertEquals(403, host.form("alice", "PUT", REMINDERS + "/1/next-date", Map.of("contentId", page, "date", MAY_2031)).status());
        assertEquals(403, host.post("alice", REMINDERS + "/1/clone", Map.of("contentId", page)).status());
        assertEquals(403, host.post("alice", REMINDERS + "/1/test-mail", Map.of("contentId", page, "text", "Hi", "title", "Report", "spaceKey", "DS")).status());
    }

    /** Behind the licence check: a reminder created, read, changed, given its next date (which resumes it), cloned, and its test mail sent to the caller; not by those who may not edit the page. */
    @Test
    void licensed() throws Exception {
        host.license();
        int id = Integer.parseInt(TestHost.check(host.post("alice", REMINDERS, reminder("Send the *report*"))).body());
        // Bob may read the reminder even though he may not edit the page.
        JsonNode read = TestHost.check(host.get("bob", REMINDERS + "/" + id + "?contentId=" + page)).json();
        // showDate reads false because the form leaves it out, and amount reads 1 though it was
        // never sent.
        assertTrue(read.toString().startsWith("{\"licensed\":true,\"id\":" + id + ",\"date\":" + MAY_2031 + ",\"type\":3,\"amount\":1,\"desc\":\"Send the *report*\","
                + "\"paused\":false,\"showDesc\":true,\"showDate\":false,\"dayOfWeek\":2,\"groups\":[\"confluence-users\"],\"users\":[{\"key\":\"key-alice\""), read.toString());

        // Changed to type 0, for key-bob only, and paused. Groups and showDesc are not sent, and
        // later reads show them empty and false.
        TestHost.check(host.form("alice", "PUT", REMINDERS + "/" + id, Map.of("contentId", page, "users", "key-bob", "date", MAY_2031, "type", 0,
                "amount", 1, "desc", "Changed", "paused", true)));
        assertTrue(TestHost.check(host.get("alice", REMINDERS + "/" + id + "?contentId=" + page)).body().contains("\"desc\":\"Changed\",\"paused\":true"));
        // The due date moves one day later; the reads below show paused false, so setting the next
        // date resumes the reminder.
        TestHost.check(host.form("alice", "PUT", REMINDERS + "/" + id + "/next-date", Map.of("contentId", page, "date", MAY_2031 + 86400000)));
        // The clone's id is returned as plain text.
        int clone = Integer.parseInt(TestHost.check(host.post("alice", REMINDERS + "/" + id + "/clone", Map.of("contentId", page))).body());
        // Both the original and the clone must read the same fields, including the moved date and
        // paused false.
        for (int reminder : new int[] {id, clone}) {
            String changed = TestHost.check(host.get("alice", REMINDERS + "/" + reminder + "?contentId=" + page)).body();
            assertTrue(changed.contains("\"id\":" + reminder + ",\"date\":" + (MAY_2031 + 86400000) + ",\"type\":0,\"amount\":1,\"desc\":\"Changed\",\"paused\":false,"
                    + "\"showDesc\":false,\"showDate\":false,\"groups\":[],\"users\":[{\"key\":\"key-bob\""), changed);
        }

        // The test mail goes to the caller, alice, not to the reminder's users.
        TestHost.check(host.post("alice", REMINDERS + "/" + id + "/test-mail", Map.of("contentId", page, "text", "Send the report", "title", "Report",
                "spaceKey", "DS")));
        // Only the newest mail is checked.
        String mail = host.mails().get(host.mails().size() - 1);
        assertTrue(mail.startsWith("To: Alice Archer <alice@example.com>\nFrom: Alice Archer <alice@example.com>") && mail.contains("Subject: Reminder: DS space > Report")
                && mail.contains("data-reminder-id=\"" + id + "\"") && mail.contains("<p>Send the report</p>"), mail);
        assertEquals(403, host.post("bob", REMINDERS + "/" + id + "/test-mail", Map.of("contentId", page, "text", "x", "title", "Report", "spaceKey", "DS")).status());
        assertEquals(403, host.post("bob", REMINDERS, reminder("Mine")).status());
        assertEquals(403, host.form("bob", "PUT", REMINDERS + "/" + id, reminder("Mine")).status());
        // A reminder id that does not exist is answered with 403.
        assertEquals(403, host.get("alice", REMINDERS + "/9999?contentId=" + page).status());
    }
}
