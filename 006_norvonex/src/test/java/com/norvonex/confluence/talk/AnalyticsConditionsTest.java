package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.condition.GoogleAnalyticsCondition;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyticsConditionsTest {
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

    /** 1.10: until an administrator decides, the analytics question shows; once analytics is on, the analytics item shows instead. */
    @Test
    void analyticsItems() throws Exception {
        long page = host.page("alice", "DS", "Page", "<p>Text</p>");
        String before = Talks.view(host, "alice", page);
        assertTrue(before.contains("<a id=\"talk-google-analytics-dialog\""), before);
        assertFalse(before.contains("<a id=\"talk-google-analytics\""), before);

        Talks.as(host, "admin", () -> {
            host.host.plugins().get(0).getContext().getBean(TalkSettingsService.class).enableGoogleAnalytics();
            return null;
        });
        String after = Talks.view(host, "alice", page);
        assertTrue(after.contains("<a id=\"talk-google-analytics\" class=\"web-item talk.analytics\" href=\"/admin/plugins/talk/viewconfig.action\">"
                + "Talk sends anonymous usage statistics</a>"), after);
        assertFalse(after.contains("talk-google-analytics-dialog"), after);
    }
}
