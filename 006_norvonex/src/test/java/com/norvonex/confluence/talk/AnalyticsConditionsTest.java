/*
 * Starts one test host for the class, creates the DS space as admin, and checks how a page view's
 * analytics links change as an administrator answers the analytics question through the REST
 * settings. Before any answer the dialog link shows; after ga-enable only the analytics item
 * shows; after ga-disable neither does. The single test depends on running in that order against
 * the host's fresh settings.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.condition.GoogleAnalyticsCondition;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyticsConditionsTest {
    /**
     * Shared by every test of the class; created once in start and closed once in stop.
     */
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(GoogleAnalyticsCondition.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** Until an administrator decides (others may not), the analytics question shows; once analytics is on, the analytics item; once off, neither. */
    @Test
    void analyticsItems() throws Exception {
        long page = host.page("alice", "DS", "Page", "<p>Text</p>");
        String before = Talks.view(host, "alice", page);
        assertTrue(before.contains("<a id=\"talk-google-analytics-dialog\""), before);
        assertFalse(before.contains("<a id=\"talk-google-analytics\""), before);

        // The non-administrator's post must be refused with 403 before the admin enables
        // analytics, so the view that follows reflects only the admin's decision.
        assertEquals(403, host.post("alice", Talks.REST + "addon/settings/ga-enable", Map.of()).status());
        TestHost.check(host.post("admin", Talks.REST + "addon/settings/ga-enable", Map.of()));
        String after = Talks.view(host, "alice", page);
        assertTrue(after.contains("<a id=\"talk-google-analytics\" class=\"web-item talk.analytics\" href=\"/admin/plugins/talk/viewconfig.action\">"
                + "Talk sends anonymous usage statistics</a>"), after);
        assertFalse(after.contains("talk-google-analytics-dialog"), after);

        TestHost.check(host.post("admin", Talks.REST + "addon/settings/ga-disable", Map.of()));
        // One contains check covers both links, since "talk-google-analytics" is also the start of
        // the dialog link's id.
        assertFalse(Talks.view(host, "alice", page).contains("talk-google-analytics"));
    }
}
