/*
 * Checks the plugin's global, personal and space settings pages against state posted over REST in
 * start: three status sets with different owners, and switches posted without "enabled" for alice,
 * for space DS or with no owner. Each settings test reads one page, uses checked to see whether a
 * switch's form is absent, on or off, and checks which sets the page lists. The switches test
 * checks who may change which owner's switch and how switches that are off change a viewed page.
 * The analytics test checks the tracking flag and the posted reminder send date.
 */
package com.norvonex.confluence.handy.macros;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.action.GlobalSettingsAction;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static com.norvonex.confluence.handy.macros.StatusRestTest.SETS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Switches and status sets set over REST, seen on the global, personal and space settings pages and on the page; analytics. */
class SettingsTest {
    static TestHost host;
    static String alice;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(GlobalSettingsAction.class);
        host.space("alice", "DS");
        // Personal owners are written as "user:" plus the string value of the user key, the same
        // string the personal settings page shows as its owner.
        alice = "user:" + host.host.users().getUserByName("alice").getKey().getStringValue();
        TestHost.check(host.post("admin", SETS, Map.of("name", "Company")));
        TestHost.check(host.post("alice", SETS, Map.of("name", "Team set", "owner", "space:DS")));
        TestHost.check(host.post("alice", SETS, Map.of("name", "Mine", "owner", alice)));
        // The settings forms send no "enabled" for a switch turned off.
        TestHost.check(host.post("alice", REST + "/settings/handy-header", Map.of("owner", alice)));
        TestHost.check(host.post("alice", REST + "/settings/handy-diff", Map.of("owner", "space:DS")));
        TestHost.check(host.post("alice", REST + "/settings/handy-tasks", Map.of("owner", "space:DS")));
        // handy-page-status is posted with no owner; globalSettings then finds it off on the
        // global page, and the personal page has no form for it.
        TestHost.check(host.post("admin", REST + "/settings/handy-page-status", Map.of()));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Finds the form whose id is the switch name and returns "on" if its markup, up to the first
     * closing form tag, holds checked="checked", "off" if it does not, and "absent" if there is no
     * such form. For example, <form id="handy-diff"><input checked="checked"></form> gives "on"
     * for handy-diff. If the form has no closing tag, indexOf returns -1 and substring throws.
     */
    static String checked(String html, String form) {
        int start = html.indexOf("<form id=\"" + form + "\"");
        return start < 0 ? "absent" : html.substring(start, html.indexOf("</form>", start)).contains("checked=\"checked\"") ? "on" : "off";
    }

    @Test
    void globalSettings() throws Exception {
        String html = TestHost.check(host.get("admin", "/admin/handy-macros/settings.action")).body();
        assertTrue(html.contains("<span id=\"owner\">global</span>") && html.contains("id=\"unlicensed\""), html);
        // handy-diff was turned off only for space DS and handy-header only for alice, so both are
        // still on at global scope.
        assertEquals("on", checked(html, "handy-diff"));
        assertEquals("on", checked(html, "handy-header"));
        assertEquals("off", checked(html, "handy-page-status"));
        // Only globally owned sets are listed here; the space's set and alice's set are left out.
        assertTrue(html.contains(">Company</li>") && !html.contains("Team set") && !html.contains("Mine"), html);
    }

    @Test
    void personalSettings() throws Exception {
        String html = TestHost.check(host.get("alice", "/users/handy-macros/settings.action")).body();
        assertTrue(html.contains("<span id=\"owner\">" + alice + "</span>"), html);
        // alice turned handy-header off for herself; handy-tasks was turned off for space DS only,
        // so it is still on for her personally.
        assertEquals("off", checked(html, "handy-header"));
        assertEquals("on", checked(html, "handy-tasks"));
        assertEquals("absent", checked(html, "handy-page-status"));
        assertTrue(html.contains(">Mine</li>") && !html.contains("Company"), html);
    }

    @Test
    void spaceSettings() throws Exception {
        String html = TestHost.check(host.get("alice", "/spaces/handy-macros/settings.action?spaceKey=DS")).body();
        assertTrue(html.contains("<span id=\"owner\">space:DS</span>"), html);
        // The two switches turned off for DS show as off, while handy-header, which is off only
        // for alice, shows as on.
        assertEquals("off", checked(html, "handy-diff"));
        assertEquals("on", checked(html, "handy-header"));
        assertEquals("off", checked(html, "handy-tasks"));
        assertTrue(html.contains(">Team set</li>") && !html.contains("Company"), html);
        // bob, who did not create DS, gets 403; an unknown space key gives some status of 400 or
        // above, without the test fixing which one.
        assertEquals(403, host.get("bob", "/spaces/handy-macros/settings.action?spaceKey=DS").status());
        assertFalse(host.get("alice", "/spaces/handy-macros/settings.action?spaceKey=NONE").status() < 400);
    }

    /** Switches change only for owners the user answers for; on the page, the switches turned off leave out their resources and item. */
    @Test
    void switches() throws Exception {
        // Each post names an owner the poster does not answer for (bob for space DS and for alice,
        // alice for global and for the owner-less page-status switch), and each gets 403.
        assertEquals(403, host.post("bob", REST + "/settings/handy-header", Map.of("owner", "space:DS", "enabled", "true")).status());
        assertEquals(403, host.post("bob", REST + "/settings/handy-tasks", Map.of("owner", alice, "enabled", "true")).status());
        assertEquals(403, host.post("alice", REST + "/settings/handy-diff", Map.of("owner", "global", "enabled", "false")).status());
        assertEquals(403, host.post("alice", REST + "/settings/handy-page-status", Map.of("enabled", "true")).status());

        long page = host.page("alice", "DS", "Switched", "<p>x</p>");
        // The plugin is licensed only for the two page views and its licence is cleared at once,
        // so later tests run without a licence.
        host.license();
        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        String bob = TestHost.check(host.get("bob", "/pages/viewpage.action?pageId=" + page)).body();
        host.host.licences().set("com.norvonex.confluence.handy.macros", null);
        // alice's view lacks the header resources because she turned handy-header off, and lacks
        // the task resources because DS has handy-tasks off; page status is off globally, but the
        // date editor still appears.
        assertTrue(html.contains("id=\"handy-date-edit\"") && !html.contains("id=\"handy-page-status\"") && !html.contains("handy-task-resources")
                && !html.contains("handy-header-url-resources"), html);
        // bob has no personal switches and so still gets the header resources, but the space-level
        // handy-tasks switch applies to him as well.
        assertTrue(bob.contains("handy-header-url-resources") && !bob.contains("handy-task-resources"), bob);
    }

    /** Tracking is allowed and stopped by an administrator only (never for anonymous users); the dimensions carry the reminders' send date posted. */
    @Test
    void analytics() throws Exception {
        // Before an administrator allows tracking, reading the flag gives 204 with no body.
        assertEquals(204, host.get("alice", REST + "/analytics").status());
        assertEquals(403, host.form("alice", "PUT", REST + "/analytics", Map.of()).status());
        TestHost.check(host.form("admin", "PUT", REST + "/analytics", Map.of()));
        // After the administrator's PUT, a signed-in user reads true and an anonymous request
        // (null user) reads false.
        assertEquals("true false", TestHost.check(host.get("alice", REST + "/analytics")).body() + " " + TestHost.check(host.get(null, REST + "/analytics")).body());
        assertEquals(403, host.delete("alice", REST + "/analytics").status());
        TestHost.check(host.delete("admin", REST + "/analytics"));
        assertEquals("false", TestHost.check(host.get("alice", REST + "/analytics")).body());

        TestHost.check(host.json("alice", "POST", REST + "/analytics/reminder-send-date", Map.of("remindersNumberLastSendDate", 1234)));
        // The anonymous post of a send date is refused with 401, so the dimensions keep alice's
        // 1234 and not 5.
        assertEquals(401, host.json(null, "POST", REST + "/analytics/reminder-send-date", Map.of("remindersNumberLastSendDate", 5)).status());
        // The dimensions can be read without signing in and add the deployment type and the plugin
        // version to the stored send date.
        JsonNode dimensions = TestHost.check(host.get(null, REST + "/analytics/dimensions")).json();
        assertEquals("1234 SERVER 1.0.0", dimensions.path("remindersNumberLastSendDate").asLong() + " " + dimensions.path("deploymentType").asText() + " "
                + dimensions.path("pluginVersion").asText());
    }
}
