package com.norvonex.confluence.handy.macros;

import com.norvonex.confluence.handy.macros.action.GlobalSettingsAction;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusSettingsManager;
import com.norvonex.confluence.handy.macros.settings.HandyHeaderSettingsService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J22-J24: the global, personal and space settings pages show the switches and status sets of their owner. */
class SettingsTest {
    static TestHost host;
    static String alice;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(GlobalSettingsAction.class);
        host.space("alice", "DS");
        alice = "user:" + host.host.users().getUserByName("alice").getKey().getStringValue();
        Plugin plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
        plugin.run(() -> {
            StatusSetManager sets = plugin.getContext().getBean(StatusSetManager.class);
            sets.createStatusSet("Company", "global");
            sets.createStatusSet("Team set", "space:DS");
            sets.createStatusSet("Mine", alice);
            plugin.getContext().getBean(HandyHeaderSettingsService.class).setEnabled(alice, false);
            plugin.getContext().getBean(PageDiffSettingsManager.class).setEnabled("space:DS", false);
            plugin.getContext().getBean(PageStatusSettingsManager.class).setPageStatusEnabled(false);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String checked(String html, String form) {
        int start = html.indexOf("<form id=\"" + form + "\"");
        return start < 0 ? "absent" : html.substring(start, html.indexOf("</form>", start)).contains("checked=\"checked\"") ? "on" : "off";
    }

    @Test
    void globalSettings() throws Exception {
        String html = TestHost.check(host.get("admin", "/admin/handy-macros/settings.action")).body();
        assertTrue(html.contains("<span id=\"owner\">global</span>") && html.contains("id=\"unlicensed\""), html);
        assertEquals("on", checked(html, "handy-diff"));
        assertEquals("on", checked(html, "handy-header"));
        assertEquals("off", checked(html, "handy-page-status"));
        assertTrue(html.contains(">Company</li>") && !html.contains("Team set") && !html.contains("Mine"), html);
    }

    @Test
    void personalSettings() throws Exception {
        String html = TestHost.check(host.get("alice", "/users/handy-macros/settings.action")).body();
        assertTrue(html.contains("<span id=\"owner\">" + alice + "</span>"), html);
        assertEquals("off", checked(html, "handy-header"));
        assertEquals("on", checked(html, "handy-tasks"));
        assertEquals("absent", checked(html, "handy-page-status"));
        assertTrue(html.contains(">Mine</li>") && !html.contains("Company"), html);
    }

    @Test
    void spaceSettings() throws Exception {
        String html = TestHost.check(host.get("alice", "/spaces/handy-macros/settings.action?spaceKey=DS")).body();
        assertTrue(html.contains("<span id=\"owner\">space:DS</span>"), html);
        assertEquals("off", checked(html, "handy-diff"));
        assertEquals("on", checked(html, "handy-header"));
        assertTrue(html.contains(">Team set</li>") && !html.contains("Company"), html);
        assertEquals(403, host.get("bob", "/spaces/handy-macros/settings.action?spaceKey=DS").status());
        assertFalse(host.get("alice", "/spaces/handy-macros/settings.action?spaceKey=NONE").status() < 400);
    }
}
