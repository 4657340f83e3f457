package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.extractor.TalkExtractor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** 1.13, 1.14: the extractor and the CQL fields talk, talkUser and talkUpdated. */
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
        host.page("alice", "DS", "Plain", "<p>Zebra crossing without talk</p>");
        String talk = Talks.talk(host, "bob", page, Talks.TALK, "", new Permissions(), "Zebra crossing ahead");
        Talks.edit(host, "alice", page, "<p>Text" + Talks.macro(talk) + "</p>");

        assertEquals(List.of(page), search("talk ~ \"zebra\""));
        assertEquals(List.of(page), search("talk = \"crossing ahead\""));
        assertEquals(List.of(), search("talk ~ \"lion\""));
        assertEquals(List.of(page), search("talkUser = bob AND talk !~ \"lion\""));
        assertEquals(List.of(), search("talkUser = carol"));
        assertEquals(List.of(page), search("talkUpdated >= now(\"-1d\")"));
        assertEquals(List.of(), search("talkUpdated < now(\"-1d\")"));

        long report = host.page("alice", "DS", "Report", "<ac:structured-macro ac:name=\"talk-report\"><ac:parameter ac:name=\"space\">DS"
                + "</ac:parameter><ac:parameter ac:name=\"type\">All</ac:parameter></ac:structured-macro>");
        String row = "data-comment-id=\"" + talk + "\"";
        Talks.viewWhen(host, "alice", report, row);
        Talks.edit(host, "alice", page, "<p>Text</p>");
        assertEquals(List.of(), search("talk ~ \"zebra\""));
        String view = Talks.view(host, "alice", report);
        for (int i = 0; i < 50 && view.contains(row); i++) {
            Thread.sleep(100);
            view = Talks.view(host, "alice", report);
        }
        assertFalse(view.contains(row), view);
    }

    private static List<Long> search(String cql) throws Exception {
        List<Long> ids = new ArrayList<>();
        TestHost.check(host.get("alice", "/rest/api/search?cql=" + URLEncoder.encode(cql, StandardCharsets.UTF_8))).json()
                .path("results").forEach(result -> ids.add(result.path("content").path("id").asLong()));
        return ids;
    }
}
