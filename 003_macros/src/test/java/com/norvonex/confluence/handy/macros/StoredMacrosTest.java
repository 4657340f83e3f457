/*
 * Starts one host with the status macro service, a space and the plugin, then checks how stored
 * status and reminder macros render on the page view and inside the editor form. Each test first
 * creates its data over the plugin's REST resources, writes macros into a page with the shared
 * macro helper, and then reads back the rendered HTML and the placeholder images. The host and
 * plugin are static and shared by both tests. The reminder test clears the plugin's licence once
 * its checks are done.
 */
package com.norvonex.confluence.handy.macros;

import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static com.norvonex.confluence.handy.macros.StatusRestTest.SETS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The macros that show the plugin's reminders and statuses, on the page and in the editor. */
class StoredMacrosTest {
    /**
     * Shared by both tests; it is started once in start and closed in stop.
     */
    static TestHost host;
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(StatusMacroService.class);
        host.space("alice", "DS");
        // The plugin is kept only for its key, which the reminder test uses to clear the licence.
        plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The editor format of a page, as the edit form holds it. */
    static String editor(long pageId) throws Exception {
        // The edit form holds the storage text escaped, so one level of entities is undone here.
        // URLs that were already escaped inside that markup still read &amp;, as the known
        // placeholder URL below expects.
        return org.jsoup.parser.Parser.unescapeEntities(TestHost.check(host.get("alice", "/pages/editpage.action?pageId=" + pageId)).body(), false);
    }

    /** A known status, an unknown one, the time the status was last changed, their editor images. */
    @Test
    void status() throws Exception {
        long page = host.page("alice", "DS", "Status", "<p>new</p>");
        // The set's id is read from the JSON reply of the create call.
        int set = TestHost.check(host.post("admin", SETS, Map.of("name", "Progress"))).json().path("id").asInt();
        TestHost.check(host.post("admin", SETS + "/" + set + "/statuses", Map.of("statusName", "Open", "backgroundColor", "#cccccc")));
        // Done gets both a background and a text colour; its id is what the rendered macro must
        // carry after the value change below.
        int done = TestHost.check(host.post("admin", SETS + "/" + set + "/statuses", Map.of("statusName", "Done", "backgroundColor", "#14892c",
                "textColor", "#ffffff"))).json().path("id").asInt();
        // Registers a status macro on the page; the id it returns is what the page's macro
        // parameter points at.
        int macroId = TestHost.check(host.post("alice", REST + "/status-macro", Map.of("contentId", page))).json().path("id").asInt();
        // Index 0 holds the set, 1 the Done status and 2 the macro, and the assertions below index
        // in that order.
        int[] ids = {set, done, macroId};
        // Three macros: the registered status, one with id 9999 that this test never created, and
        // a timestamp bound to the registered macro with a date-only format.
        host.edit("alice", page, "<p>" + macro("status-handy", Map.of("id", "" + ids[2]), null) + macro("status-handy", Map.of("id", "9999"), null)
                + macro("handy-status-timestamp", Map.of("statusMacroId", "" + ids[2], "format", "yyyy-MM-dd"), null) + "</p>");
        // The value is changed after the page edit, so the view must take Done from the stored
        // macro, not from the page body.
        TestHost.check(host.form("alice", "PUT", REST + "/status-macro/" + macroId + "/value", Map.of("contentId", page, "statusId", done, "name", "Done")));

        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        // The known macro carries Done's id and colours and is editable for its author.
        assertTrue(html.contains("data-macro-id=\"" + ids[2] + "\" data-page-id=\"" + page + "\" data-status-id=\"" + ids[1]
                + "\" data-background-color=\"#14892c\" data-text-color=\"#ffffff\" data-editable=\"true\""), html);
        // An id with no stored macro falls back to status id -1, a grey background with black
        // text, not editable, and the label unknown.
        assertTrue(html.contains(">Done</span>") && html.contains("data-macro-id=\"9999\" data-page-id=\"" + page
                + "\" data-status-id=\"-1\" data-background-color=\"#cccccc\" data-text-color=\"#000000\" data-editable=\"false\">unknown</span>"), html);
        // The status was changed during this test, so the timestamp shows today's date in the JVM
        // default zone, formatted as yyyy-MM-dd.
        assertTrue(html.contains("data-status-macro-id=\"" + ids[2] + "\" data-format=\"yyyy-MM-dd\">" + LocalDate.now(ZoneId.systemDefault())
                + "</span>"), html);

        String editor = editor(page);
        // The known status placeholder names the set, the status and a width of 88.
        String known = "/plugins/servlet/status-handy/placeholder?set=" + ids[0] + "&amp;outline=false&amp;status=" + ids[1] + "&amp;width=88";
        assertTrue(editor.contains(known) && editor.contains("/plugins/servlet/status-handy/placeholder?unknown=true"), editor);
        assertTrue(editor.contains("/plugins/servlet/timestamp/placeholder?timestamp=" + LocalDate.now(ZoneId.systemDefault())), editor);
        // Each image in its background colour: the status's, the unknown status's, the button's, the timestamp's.
        Map<String, Integer> images = Map.of(known.replace("&amp;", "&"), 0x14892c, "/plugins/servlet/status-handy/placeholder?unknown=true", 0xcccccc,
                "/plugins/servlet/status-handy/placeholder?name=Go&backgroundColor=%23d04437&textColor=white&width=40", 0xd04437,
                "/plugins/servlet/timestamp/placeholder?timestamp=2024-01-02", 0xeaf4f4);
        for (Map.Entry<String, Integer> image : images.entrySet()) {
            // Each placeholder URL must answer the logged-in user as a PNG.
            assertEquals("image/png", TestHost.check(host.get("alice", image.getKey())).header("Content-Type"), image.getKey());
            // ImageIO fetches the same URL a second time without any session, and that fetch must
            // also return a readable image.
            BufferedImage png = ImageIO.read(new URL(host.host.baseUrl() + image.getKey()));
            // Samples the pixel three columns in at half height and masks off alpha, so only the
            // RGB fill is compared. For example, the Done placeholder must give 0x14892c there.
            assertEquals(image.getValue(), png.getRGB(3, png.getHeight() / 2) & 0xffffff, image.getKey());
        }
        // A button given width 0 still gets its image.
        assertEquals("image/png", TestHost.check(host.get("alice",
                "/plugins/servlet/status-handy/placeholder?name=Go&backgroundColor=%23d04437&textColor=white&width=0")).header("Content-Type"));
    }

    /** A reminder shows active only with a licence and while not paused; an unknown one shows as not found. */
    @Test
    void reminder() throws Exception {
        long page = host.page("alice", "DS", "Remind", "<p>new</p>");
        UserKey alice = host.host.users().getUserByName("alice").getKey();
        // A date far in the future, taken at midnight in the default zone as epoch milliseconds,
        // so the reminder renders with the date-future class.
        long next = LocalDate.of(2031, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        host.license();
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // The first reminder is active and its description contains asterisks; the second is
            // paused. The create call replies with the bare id as text, hence parseInt on the
            // body.
            ids[i] = Integer.parseInt(TestHost.check(host.post("alice", REST + "/reminder-macro", Map.of("contentId", page, "users", alice.getStringValue(),
                    "date", next, "type", 0, "desc", i == 0 ? "Send the *report*" : "Paused", "paused", i == 1, "showDesc", true, "showDate", true))).body());
        }
        // The licence is cleared before the first view so that the unlicensed rendering is
        // checked.
        host.host.licences().set(plugin.getKey(), null);
        host.edit("alice", page, "<p>" + macro("handy-reminder", Map.of("id", "" + ids[0]), null) + macro("handy-reminder", Map.of("id", "" + ids[1]), null)
                + macro("handy-reminder", Map.of("id", "9999"), null) + "</p>");

        String unlicensed = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        // Without a licence even the unpaused reminder gets the inactive class.
        assertTrue(unlicensed.contains("<span class=\"handy-reminder inactive\" id=\"handy-reminder-" + ids[0] + "\""), unlicensed);
        // The id with no stored reminder shows the not-found text.
        assertTrue(unlicensed.contains("No such reminder"), unlicensed);

        host.license();
        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        // Licensed and not paused, the class attribute ends in a space where inactive would stand.
        assertTrue(html.contains("<span class=\"handy-reminder \" id=\"handy-reminder-" + ids[0] + "\" data-macro-id=\"" + ids[0] + "\" data-page-id=\""
                + page + "\" data-editable=\"true\">"), html);
        // The description keeps its asterisks as typed, so the check fails if they were turned
        // into emphasis.
        assertTrue(html.contains("reminder-active.png") && html.contains("<time class=\"handy-reminder-date date-future\">May 06, 2031</time>")
                && html.contains("Send the *report*"), html);
        // The paused reminder stays inactive even with a licence.
        assertTrue(html.contains("<span class=\"handy-reminder inactive\" id=\"handy-reminder-" + ids[1] + "\""), html);
        String editor = editor(page);
        // Splitting with limit -1 gives one more piece than there are matches, so 2 and 3 mean one
        // active icon and two inactive ones: the paused and the unknown reminder both use the
        // inactive icon.
        assertEquals(List.of(2, 3), List.of(editor.split("reminder-active.png", -1).length, editor.split("reminder-inactive.png", -1).length), editor);
        host.host.licences().set(plugin.getKey(), null);
    }
}
