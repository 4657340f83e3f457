package com.norvonex.confluence.handy.macros;

import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J6-J8, J10: the macros that show the plugin's reminders and statuses, on the page and in the editor. */
class StoredMacrosTest {
    static TestHost host;
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(StatusMacroService.class);
        host.space("alice", "DS");
        plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static <T> T bean(Class<T> type) {
        return plugin.getContext().getBean(type);
    }

    static void update(long pageId, String storage) throws Exception {
        var current = TestHost.check(host.get("alice", "/rest/api/content/" + pageId)).json();
        TestHost.check(host.json("alice", "PUT", "/rest/api/content/" + pageId, Map.of("type", "page", "title", current.path("title").asText(),
                "version", Map.of("number", current.path("version").path("number").asInt() + 1),
                "body", Map.of("storage", Map.of("value", storage, "representation", "storage")))));
    }

    /** The editor format of a page, as the edit form holds it. */
    static String editor(long pageId) throws Exception {
        return org.jsoup.parser.Parser.unescapeEntities(TestHost.check(host.get("alice", "/pages/editpage.action?pageId=" + pageId)).body(), false);
    }

    /** J7, J8, J10: a known status, an unknown one, the time the status was last changed, their editor images. */
    @Test
    void status() throws Exception {
        long page = host.page("alice", "DS", "Status", "<p>new</p>");
        int[] ids = plugin.callUnchecked(() -> {
            StatusSetDto set = bean(StatusSetManager.class).createStatusSet("Progress", "global");
            StatusDto open = bean(StatusManager.class).createStatus(set.getId(), "Open", "#cccccc", "");
            StatusDto done = bean(StatusManager.class).createStatus(set.getId(), "Done", "#14892c", "#ffffff");
            int macroId = bean(StatusMacroService.class).createStatusMacroAndCache(set.getId(), open.getId(), false, page, false, "", false).getId();
            return new int[] {set.getId(), done.getId(), macroId};
        });
        update(page, "<p>" + macro("status-handy", Map.of("id", "" + ids[2]), null) + macro("status-handy", Map.of("id", "9999"), null)
                + macro("handy-status-timestamp", Map.of("statusMacroId", "" + ids[2], "format", "yyyy-MM-dd"), null) + "</p>");
        plugin.callUnchecked(() -> bean(StatusMacroService.class).changeStatusIdForStatusMacroAndRefreshCache(ids[2], ids[1], page,
                host.host.users().getUserByName("alice")));

        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        assertTrue(html.contains("data-macro-id=\"" + ids[2] + "\" data-page-id=\"" + page + "\" data-status-id=\"" + ids[1]
                + "\" data-background-color=\"#14892c\" data-text-color=\"#ffffff\" data-editable=\"true\""), html);
        assertTrue(html.contains(">Done</span>") && html.contains("data-macro-id=\"9999\" data-page-id=\"" + page
                + "\" data-status-id=\"-1\" data-background-color=\"#cccccc\" data-text-color=\"#000000\" data-editable=\"false\">unknown</span>"), html);
        assertTrue(html.contains("data-status-macro-id=\"" + ids[2] + "\" data-format=\"yyyy-MM-dd\">" + LocalDate.now(ZoneId.systemDefault())
                + "</span>"), html);

        String editor = editor(page);
        String known = "/plugins/servlet/status-handy/placeholder?set=" + ids[0] + "&amp;outline=false&amp;status=" + ids[1] + "&amp;width=88";
        assertTrue(editor.contains(known) && editor.contains("/plugins/servlet/status-handy/placeholder?unknown=true"), editor);
        assertTrue(editor.contains("/plugins/servlet/timestamp/placeholder?timestamp=" + LocalDate.now(ZoneId.systemDefault())), editor);
        for (String image : new String[] {known.replace("&amp;", "&"), "/plugins/servlet/status-handy/placeholder?unknown=true",
                "/plugins/servlet/status-handy/placeholder?name=Go&backgroundColor=%23d04437&textColor=white&width=40",
                "/plugins/servlet/timestamp/placeholder?timestamp=2024-01-02"}) {
            TestHost.Response png = TestHost.check(host.get("alice", image));
            assertEquals("image/png", png.header("Content-Type"), image);
            assertTrue(png.body().startsWith("\uFFFDPNG"), image);
        }
    }

    /** J6: a reminder shows active only with a licence and while not paused; an unknown one shows as not found. */
    @Test
    void reminder() throws Exception {
        long page = host.page("alice", "DS", "Remind", "<p>new</p>");
        UserKey alice = host.host.users().getUserByName("alice").getKey();
        long next = LocalDate.of(2031, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int[] ids = plugin.callUnchecked(() -> new int[] {
                bean(ReminderMacroManager.class).createReminderMacroParams(page, Set.of(alice.getStringValue()), Set.of(), next, null, 0,
                        "Send the *report*", false, alice.getStringValue(), true, true, null, null).getId(),
                bean(ReminderMacroManager.class).createReminderMacroParams(page, Set.of(alice.getStringValue()), Set.of(), next, null, 0,
                        "Paused", true, alice.getStringValue(), true, true, null, null).getId()});
        update(page, "<p>" + macro("handy-reminder", Map.of("id", "" + ids[0]), null) + macro("handy-reminder", Map.of("id", "" + ids[1]), null)
                + macro("handy-reminder", Map.of("id", "9999"), null) + "</p>");

        String unlicensed = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        assertTrue(unlicensed.contains("<span class=\"handy-reminder inactive\" id=\"handy-reminder-" + ids[0] + "\""), unlicensed);
        assertTrue(unlicensed.contains("No such reminder"), unlicensed);

        host.license();
        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        assertTrue(html.contains("<span class=\"handy-reminder \" id=\"handy-reminder-" + ids[0] + "\" data-macro-id=\"" + ids[0] + "\" data-page-id=\""
                + page + "\" data-editable=\"true\">"), html);
        assertTrue(html.contains("reminder-active.png") && html.contains("<time class=\"handy-reminder-date date-future\">May 06, 2031</time>")
                && html.contains("Send the *report*"), html);
        assertTrue(html.contains("<span class=\"handy-reminder inactive\" id=\"handy-reminder-" + ids[1] + "\""), html);
        String editor = editor(page);
        assertTrue(editor.contains("images/reminder/reminder-active.png") && editor.contains("images/reminder/reminder-inactive.png"), editor);
        host.host.licences().set(plugin.getKey(), null);
    }
}
