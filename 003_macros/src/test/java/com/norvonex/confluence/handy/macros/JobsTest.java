/*
 * Drives the plugin's two scheduled jobs on a test host and checks what they leave behind. One
 * host with space DS is started for the whole class, and the plugin handle taken from it reaches
 * the Spring beans that store reminders and queued status renames. The reminder test creates
 * reminders over the plugin's REST API as alice and writes their macros into a page. It then runs
 * the reminder job through the admin scheduled-jobs URL, first without a licence and then with
 * one, and compares the mails, workbox notifications and stored reminder state. The status test
 * queues a rename as bob, runs the lazy update job and reads the page back.
 */
package com.norvonex.confluence.handy.macros;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.cache.StatusMacroUpdateCacheManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The reminder job mails and notifies; queued status renames are written into pages. */
class JobsTest {
    /**
     * Computed once when the class loads, one day before that moment. Every reminder made here
     * starts at this time, so each is already due when the job runs.
     */
    static final long YESTERDAY = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
    /**
     * Both tests share this host, started in start and closed in stop, so pages and users carry
     * over between them.
     */
    static TestHost host;
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(ReminderMacroManager.class);
        // Creates space DS as alice; every page below is made in it.
        host.space("alice", "DS");
        // Looked up by the plugin key; used for its Spring context and to run reads and writes
        // through the plugin.
        plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Turns a user name into the string form of its user key, which is what the reminder form
     * takes in users.
     */
    static String key(String user) {
        return host.host.users().getUserByName(user).getKey().getStringValue();
    }

    /** A reminder alice makes over REST (behind the licence), due since yesterday; with a last date it is changed to a daily one ending then. */
    static int reminder(long pageId, Set<String> users, Set<String> groups, Long lastDate, String description) throws Exception {
        // Copied into a HashMap because Map.of is immutable and putAll below must add the series
        // fields. Type 0 with no last date gives a one-off reminder.
        Map<String, Object> form = new java.util.HashMap<>(Map.of("contentId", pageId, "users", users, "groups", groups, "date", YESTERDAY,
                "type", 0, "desc", description, "showDesc", true, "showDate", true));
        // The POST answers with the new id as plain text. Without a licence it answers false (see
        // ReminderRestTest), which parseInt rejects, so callers license the host first.
        int id = Integer.parseInt(TestHost.check(host.post("alice", REST + "/reminder-macro", form)).body());
        if (lastDate != null) {
            form.putAll(Map.of("lastDate", lastDate, "amount", 1, "type", 1));
            // The whole form is sent again, so users, groups, date and description stay as they
            // were created, and only the series fields change.
            TestHost.check(host.form("alice", "PUT", REST + "/reminder-macro/" + id, form));
        }
        return id;
    }

    static void run(String job) throws Exception {
        // Runs one job by its key, as admin.
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=" + job));
    }

    /** A due reminder mails its users and groups once each and notifies them in the workbox; the last of a series mails and ends it; one whose macro is gone pauses, one whose page is gone goes. */
    @Test
    void reminderJob() throws Exception {
        // Page carries the reminder macros, while other never gets one, so a reminder on other has
        // no macro to find.
        long page = host.page("alice", "DS", "Release", "<p>new</p>");
        long other = host.page("alice", "DS", "Other", "<p>no reminder here</p>");
        host.license();
        int due = reminder(page, Set.of(key("carol"), key("bob")), Set.of("developers"), null, "Send the report");
        int noText = reminder(page, Set.of(key("carol")), Set.of(), null, "");
        // Its last date is an hour ahead, so this due run is its last: it mails, and afterwards it
        // is paused.
        int ended = reminder(page, Set.of(key("carol")), Set.of(), System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), "Last of the series");
        int gone = reminder(other, Set.of(key("carol")), Set.of(), null, "Macro removed");
        // 424242 is not the id of any page created here, so after the job this reminder is gone.
        int orphan = reminder(424242L, Set.of(key("carol")), Set.of(), null, "Page removed");
        // Only due, noText and ended get macros, each keyed by its reminder id; gone and orphan
        // are left without one.
        String storage = "<p>" + macro("handy-reminder", Map.of("id", "" + due), null) + macro("handy-reminder", Map.of("id", "" + noText), null)
                + macro("handy-reminder", Map.of("id", "" + ended), null) + "</p>";
        host.edit("alice", page, storage);
        ReminderMacroManager reminders = plugin.getContext().getBean(ReminderMacroManager.class);
        // The licence is removed so the first run below must send nothing and change nothing.
        host.host.licences().set(plugin.getKey(), null);

        run("handy-reminder-job");
        assertEquals(List.of(), host.mails());
        // Gone is still unpaused, so the unlicensed run left stored state alone as well.
        assertFalse(plugin.callUnchecked(() -> reminders.getReminderMacroParams(gone).get().isPaused()));

        host.license();
        run("handy-reminder-job");
        List<String> mails = host.mails();
        // Five mails in all; the list is printed when the count differs.
        assertEquals(5, mails.size(), mails.toString());
        // Each of the three must have a mail for the due reminder, found by its To header and the
        // word report. The first such mail is checked for subject, sender, the inline image part,
        // the description block and the link to the reminder's anchor.
        for (String to : List.of("alice", "bob", "carol")) {
            String mail = mails.stream().filter(m -> m.startsWith("To: ") && m.contains("<" + to + "@example.com>")
                    && m.contains("report")).findFirst().orElseThrow(() -> new AssertionError(to + " got no mail: " + mails));
            assertTrue(mail.contains("Subject: Reminder: DS space > Release\n") && mail.contains("From: Alice Archer <alice@example.com>")
                    && mail.contains("Related-Part: email-view.png") && mail.contains("<div class=\"handy-reminder-text\"><p>Send the report</p></div>")
                    && mail.contains("href=\"/pages/viewpage.action?pageId=" + page + "#handy-reminder-" + due + "\">Release</a>"), mail);
        }
        // At least one mail to carol carries the line that says who asked for the reminder.
        assertTrue(mails.stream().anyMatch(m -> m.contains("carol@example.com") && m.contains("Alice Archer asked to remind you of this page on")),
                mails.toString());

        // Bob is named only in the due reminder, so his workbox holds exactly one notification,
        // linking to that reminder's anchor.
        JsonNode workbox = TestHost.check(host.get("bob", "/rest/mywork/1/notification")).json();
        assertEquals(1, workbox.size(), workbox.toString());
        assertEquals("com.norvonex.confluence.handy.macros.workbox", workbox.get(0).path("application").asText());
        assertTrue(workbox.get(0).path("itemUrl").asText().endsWith("?pageId=" + page + "#handy-reminder-" + due), workbox.toString());
        assertEquals("{\"user\":\"Alice Archer\",\"page\":\"Release\"}", workbox.get(0).path("metadata").asText());

        // Read through the plugin: gone is paused because its macro is missing, orphan is deleted,
        // and ended is paused after its last mail.
        plugin.run(() -> {
            assertTrue(reminders.getReminderMacroParams(gone).get().isPaused());
            assertTrue(reminders.getReminderMacroParams(orphan).isEmpty());
            assertTrue(reminders.getReminderMacroParams(ended).get().isPaused());
        });
        // A second licensed run sends nothing more; the count stays at five.
        run("handy-reminder-job");
        assertEquals(5, host.mails().size());
        // Removes the licence again, so the host is left without one.
        host.host.licences().set(plugin.getKey(), null);
    }

    /** A status rename queued for a page is written into its storage as a new version, as the user who made it. */
    @Test
    void statusLazyUpdateJob() throws Exception {
        // The status macro with id 7 starts as Open.
        long page = host.page("alice", "DS", "Lazy", "<p>" + macro("status-handy", Map.of("id", "7", "Status", "Open"), null) + "</p>");
        plugin.run(() -> {
            // The rename is queued while bob is the current user, and the thread's user is reset
            // afterwards, so the job saves the new version as bob.
            AuthenticatedUserThreadLocal.set(host.host.users().getUserByName("bob"));
            plugin.getContext().getBean(StatusMacroUpdateCacheManager.class).add(page, 7, "Done");
            AuthenticatedUserThreadLocal.reset();
        });

        run("handy-status-lazy-update-job");
        JsonNode content = TestHost.check(host.get("alice", "/rest/api/content/" + page + "?expand=body.storage,version")).json();
        assertTrue(content.path("body").path("storage").path("value").asText().contains("<ac:parameter ac:name=\"Status\">Done</ac:parameter>"),
                content.toString());
        // Version 2: the job adds exactly one version over the page as created.
        assertEquals(2, content.path("version").path("number").asInt());
        assertEquals("bob", content.path("version").path("by").path("username").asText());
        // The queue is empty once the job has written the rename.
        assertTrue(plugin.getContext().getBean(StatusMacroUpdateCacheManager.class).getKeys().isEmpty());
    }
}
