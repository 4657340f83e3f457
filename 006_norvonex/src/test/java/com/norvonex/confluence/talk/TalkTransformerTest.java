/*
 * Checks how TalkViewTransformer changes page HTML, both in the page view and in the editor and
 * back. Most checks use one page whose text "old text" carries a pink suggestion, followed by a
 * list item. The tests share the static host, page and suggestion id. The licensed test both
 * licenses the host and narrows space permissions, so the unlicensed test clears the licence
 * itself instead of relying on run order.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.transformer.TalkViewTransformer;

import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TalkTransformerTest {
    static TestHost host;
    /**
     * Set once in start and read by the view tests.
     */
    static long page;
    static String suggestion;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(TalkViewTransformer.class);
        host.space("admin", "DS");
        page = host.page("alice", "DS", "Suggested", "<p>Keep old text end</p>");
        suggestion = Talks.talk(host, "alice", page, Talks.SUGGESTION, "pink", new Permissions(), "new text");
        // The page is created at version 1; this edit makes version 2, the number the block
        // markers carry as talk-page-version.
        host.edit("alice", page, "<p>Keep <ac:inline-comment-marker ac:ref=\"" + suggestion
                + "\">old text</ac:inline-comment-marker> end</p><ul><li>Item</li></ul>");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** As users run it: the unresolved suggestion shows as its span; without a licence no markers for new talks appear. */
    @Test
    void withoutLicenceOnlySuggestionSpans() throws Exception {
        // Sets the first plugin's licence to null, so this test does not depend on whether the
        // licensing test ran first.
        host.host.licences().set(host.host.plugins().get(0).getKey(), null);
        String view = Talks.view(host, "alice", page);
        assertTrue(view.contains("<p>Keep <span class=\"talk-suggestion visible pink\" href=\"link-" + suggestion + "\" data-content-id=\""
                + page + "\" id=\"icon-" + suggestion + "\">old text</span> end</p>"), view);
        assertFalse(view.contains("talk-marker"), view);
    }

    /** 1.11 behind the licence: blocks get markers for new talks, for users who may comment only. */
    @Test
    void withLicenceBlocksGetMarkersForCommenters() throws Exception {
        host.license();
        String view = Talks.view(host, "alice", page);
        // Block markers are numbered in document order: the paragraph gets 0, and the list item's
        // content is wrapped in a span that gets 1. The span's attributes are matched in the order
        // this view writes them, with id before class.
        assertTrue(view.contains("<p talk-marker=\"0\" talk-page-id=\"" + page + "\" talk-page-version=\"2\">Keep <span "), view);
        assertTrue(view.contains("id=\"icon-" + suggestion + "\" class=\"talk-suggestion visible pink\">old text</span>"), view);
        assertTrue(view.contains("<li><span talk-marker=\"1\" talk-page-id=\"" + page + "\" talk-page-version=\"2\">Item</span></li>"), view);

        // Both carol and the confluence-users group get VIEWSPACE only. carol can then read the
        // page but gets no markers, which shows she is not treated as someone who may comment.
        TestHost.check(host.json("admin", "PUT", "/rest/api/space/DS/permission", Map.of(
                "subject", Map.of("type", "user", "identifier", "carol"), "permissions", List.of("VIEWSPACE"))));
        TestHost.check(host.json("admin", "PUT", "/rest/api/space/DS/permission", Map.of(
                "subject", Map.of("type", "group", "identifier", "confluence-users"), "permissions", List.of("VIEWSPACE"))));
        String reader = Talks.view(host, "carol", page);
        assertFalse(reader.contains("talk-marker"), reader);
        // Readers still see the suggestion's span, only without markers.
        assertTrue(reader.contains("id=\"icon-" + suggestion + "\">old text</span>"), reader);
    }

    /** The suggestion marker survives storage to editor and back, with an edit around it. */
    @Test
    void suggestionMarkerSurvivesEditor() throws Exception {
        long edited = host.page("alice", "DS", "Edited", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", edited, Talks.SUGGESTION, "blue", new Permissions(), "better");
        host.edit("alice", edited, "<p>A <ac:inline-comment-marker ac:ref=\"" + talk + "\">good</ac:inline-comment-marker> day</p>");
        String form = TestHost.check(host.get("alice", "/pages/editpage.action?pageId=" + edited)).body();
        // The editor form holds the page as editor HTML inside the wysiwygTextarea element. In it
        // the talk id is the first class of the suggestion span.
        String editor = Jsoup.parse(form).getElementById("wysiwygTextarea").text();
        assertTrue(editor.contains("<span class=\"" + talk + " talk-suggestion visible blue\" data-content-id=\"" + edited
                + "\" id=\"icon-" + talk + "\">good</span>"), editor);

        // The save is based on version 2, the version made by the edit above. A 302 redirect means
        // the save was accepted; the storage then has the marker back around "good", with "night"
        // changed outside it.
        TestHost.Response saved = host.post("alice", "/pages/doeditpage.action", Map.of("pageId", String.valueOf(edited),
                "originalVersion", "2", "wysiwygContent", editor.replace(" day", " night")));
        assertEquals(302, saved.status(), saved.body());
        String storage = TestHost.check(host.get("alice", "/rest/api/content/" + edited + "?expand=body.storage")).json()
                .path("body").path("storage").path("value").asText();
        assertEquals("<p>A <ac:inline-comment-marker ac:ref=\"" + talk + "\">good</ac:inline-comment-marker> night</p>", storage);
    }
}
