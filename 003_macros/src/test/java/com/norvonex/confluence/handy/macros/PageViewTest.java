package com.norvonex.confluence.handy.macros;

import com.norvonex.confluence.handy.macros.storage.transformer.HandyTransformer;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a page view gets from the plugin: date markers, and the web items its conditions let through. */
class PageViewTest {
    static TestHost host;
    static long page;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(HandyTransformer.class);
        host.space("alice", "DS");
        page = host.page("alice", "DS", "Plan", "<p>Due <time datetime=\"2024-05-01\" /> then <time datetime=\"2024-06-01\" /></p>");
        // Bob may view but not edit, so he is the non-editor in every test here.
        host.restrictEditing(page);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Each test starts unlicensed and licenses itself where needed.
     */
    @AfterEach
    void unlicense() {
        host.host.licences().set("com.norvonex.confluence.handy.macros", null);
    }

    static String view(String user, String query) throws Exception {
        return TestHost.check(host.get(user, "/pages/viewpage.action?pageId=" + query)).body();
    }

    /** Without a licence the page shows unchanged; with one, its editors get each date marked and the task and header resources. */
    @Test
    void transformerMarksDates() throws Exception {
        String unlicensed = view("alice", "" + page);
        assertTrue(unlicensed.contains("Due <time datetime=\"2024-05-01\" />") && !unlicensed.contains("hd-id"), unlicensed);

        host.license();
        String html = view("alice", "" + page);
        // Dates are numbered in page order from 0; hd-pv is the page version, 1 here.
        assertTrue(html.contains("<span hd-id=\"0\" hd-pid=\"" + page + "\" hd-pv=\"1\"><time datetime=\"2024-05-01\"></time></span>"), html);
        assertTrue(html.contains("<span hd-id=\"1\" hd-pid=\"" + page + "\" hd-pv=\"1\"><time datetime=\"2024-06-01\"></time></span>"), html);
        assertTrue(html.contains("content=\"com.norvonex.confluence.handy.macros:handy-task-resources\"")
                && html.contains("content=\"com.norvonex.confluence.handy.macros:handy-header-url-resources\""), html);
        // Bob cannot edit the page, so he gets no markers.
        assertFalse(view("bob", "" + page).contains("hd-id"));
    }

    /** Changing dates and the page status are offered with a licence, to those who may edit the page. */
    @Test
    void dateAndPageStatusItems() throws Exception {
        String unlicensed = view("alice", "" + page);
        assertFalse(unlicensed.contains("id=\"handy-date-edit\"") || unlicensed.contains("id=\"handy-page-status\""), unlicensed);

        host.license();
        String html = view("alice", "" + page);
        assertTrue(html.contains("id=\"handy-date-edit\"") && html.contains("href=\"/rest/handy-macros/1.0/page/" + page + "/status\""), html);
        String bob = view("bob", "" + page);
        assertFalse(bob.contains("id=\"handy-date-edit\"") || bob.contains("id=\"handy-page-status\""), bob);
    }

    /** After someone else changed a page, its reader is offered what is new, and on the diff of the versions since. */
    @Test
    void diffItems() throws Exception {
        host.license();
        long shared = host.page("alice", "DS", "Shared", "<p>one</p>");
        // Alice made the only version, so nothing new is offered to her.
        assertFalse(view("alice", "" + shared).contains("id=\"handy-diff-view\""));
        host.edit("bob", shared, "<p>two</p>");
        String html = view("alice", "" + shared);
        assertTrue(html.contains("id=\"handy-diff-view\"") && !html.contains("id=\"handy-diff-history\""), html);
        // Two different selected versions offer the history item; the same version twice does not.
        assertTrue(view("alice", shared + "&handyDiff=" + shared + "&selectedPageVersions=1&selectedPageVersions=2").contains("id=\"handy-diff-history\""));
        assertFalse(view("alice", shared + "&handyDiff=" + shared + "&selectedPageVersions=2&selectedPageVersions=2").contains("id=\"handy-diff-history\""));
        // Bob made the latest change himself, so nothing is new for him.
        assertFalse(view("bob", "" + shared).contains("id=\"handy-diff-view\""));
    }
}
