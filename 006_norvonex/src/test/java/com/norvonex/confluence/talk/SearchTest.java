/*
 * Checks that pages are found through the CQL fields talk, talkUser and talkUpdated once a talk's
 * macro is in their body, and that removing the macro drops the page from search and from a
 * talk-report macro. The host is started once for the class with the DS space. Search results drop
 * at once after the edit, while the report view is polled for up to about five seconds.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.extractor.TalkExtractor;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The extractor and the CQL fields talk, talkUser and talkUpdated. */
class SearchTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(TalkExtractor.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A page is found by its talks' text, participants and last update; once its talk is gone, neither search nor the report finds it there. */
    @Test
    void pagesFoundByTheirTalks() throws Exception {
        long page = host.page("alice", "DS", "Crossings", "<p>Text</p>");
        // This page contains the same words without a talk, so only the page carrying the talk may
        // match the talk field.
        host.page("alice", "DS", "Plain", "<p>Zebra crossing without talk</p>");
        String talk = Talks.talk(host, "bob", page, Talks.TALK, "", new Permissions(), "Zebra crossing ahead");
        // The talk counts for the page only once its macro is in the page body.
        host.edit("alice", page, "<p>Text" + Talks.macro(talk) + "</p>");

        assertEquals(List.of(page), host.search("alice", "talk ~ \"zebra\""));
        assertEquals(List.of(page), host.search("alice", "talk = \"crossing ahead\""));
        assertEquals(List.of(), host.search("alice", "talk ~ \"lion\""));
        assertEquals(List.of(page), host.search("alice", "talkUser = bob AND talk !~ \"lion\""));
        assertEquals(List.of(), host.search("alice", "talkUser = carol"));
        // The talk was just created, so it falls within the last day by now("-1d") and never
        // before it.
        assertEquals(List.of(page), host.search("alice", "talkUpdated >= now(\"-1d\")"));
        assertEquals(List.of(), host.search("alice", "talkUpdated < now(\"-1d\")"));

        long report = host.page("alice", "DS", "Report", "<ac:structured-macro ac:name=\"talk-report\"><ac:parameter ac:name=\"space\">DS"
                + "</ac:parameter><ac:parameter ac:name=\"type\">All</ac:parameter></ac:structured-macro>");
        String row = "data-comment-id=\"" + talk + "\"";
        // Waits until the report lists the talk's row, so the later check for its absence is
        // meaningful.
        Talks.viewWhen(host, "alice", report, row);
        host.edit("alice", page, "<p>Text</p>");
        assertEquals(List.of(), host.search("alice", "talk ~ \"zebra\""));
        String view = Talks.view(host, "alice", report);
        // Refetches the report up to 50 times at 100 ms, about five seconds, while the row still
        // shows.
        for (int i = 0; i < 50 && view.contains(row); i++) {
            Thread.sleep(100);
            view = Talks.view(host, "alice", report);
        }
        assertFalse(view.contains(row), view);
    }
}
