/*
 * Checks, over HTTP against one host started for the class, the favourite-talks page that mail
 * links open and the profile tab listing a user's talk tasks. The favourite helper builds the same
 * GET link the mails carry (commentId, contentId, favorite) for user carol and returns the page
 * body; the task helper inserts a task assigned to carol and returns its id. Each test makes its
 * own pages in the DS space created at start. Asynchronous indexing is waited for by polling the
 * tasks page up to about five seconds.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.action.FavoriteTalksAction;
import com.norvonex.confluence.talk.entity.Permissions;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The favourite talks page the mails link to, and the tasks tab of a user's profile. */
class FavoritesAndTasksTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(FavoriteTalksAction.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The mails' links add and remove a favourite; the page lists them in the user's order; a talk the user may not see is refused. */
    @Test
    void favouriteTalksPage() throws Exception {
        long beta = host.page("alice", "DS", "Beta", "<p>Text</p>");
        long alpha = host.page("alice", "DS", "Alpha", "<p>Text</p>");
        String onBeta = Talks.talk(host, "alice", beta, Talks.TALK, "", new Permissions(), "On beta");
        String onAlpha = Talks.talk(host, "alice", alpha, Talks.TALK, "", new Permissions(), "On alpha");
        // Permissions listing only alice's user key and no groups keep carol from viewing this
        // talk.
        String secret = Talks.talk(host, "alice", alpha, Talks.TALK, "", new Permissions(Set.of(Talks.key(host, "alice")), Set.of()), "Secret");
        favourite(onBeta, beta, true);
        String page = favourite(onAlpha, alpha, true);
        // With the default order the later favourite, On alpha, is listed before On beta, and a
        // new talk's status cell reads Open.
        assertTrue(page.indexOf("On alpha") < page.indexOf("On beta") && page.contains("<td class=\"talk-status\">Open</td>"), page);
        // After carol stores favorite-order 1, a plain fetch of the page must still put alpha
        // first, with each row carrying the talk id as data-comment-id.
        Talks.rest(host, "carol", "comments/settings/favorite-order", Map.of("order", "1"));
        page = TestHost.check(host.get("carol", "/users/favorite-talks.action")).body();
        assertTrue(page.contains("<tr class=\"talk-favorite\" data-comment-id=\"" + onAlpha + "\">") && page.indexOf("On alpha") < page.indexOf("On beta"), page);

        // Favouriting a talk carol may not view renders an action error instead, and the talk's
        // text never reaches the page.
        page = favourite(secret, alpha, true);
        assertTrue(page.contains("<div class=\"action-error\">You may not view this talk.</div>") && !page.contains("Secret"), page);
        page = favourite(onBeta, beta, false);
        assertFalse(page.contains("On beta"), page);
        // A request with no user is refused with 403.
        assertEquals(403, host.get(null, "/users/favorite-talks.action").status());
    }

    /** A user's open tasks (those in their pages when last indexed) and, through the tab's link, resolved tasks, as the profile tab shows them to those who may see each talk. */
    @Test
    void tasksInProfile() throws Exception {
        long page = host.page("alice", "DS", "Tasks", "<p>Text</p>");
        String open = task(page, "Open task");
        String closed = task(page, "Closed task");
        String hidden = task(page, "Hidden task", "viewableUsers", "carol");
        host.license();
        // The resolve is made by alice through REST; carol's tab drops the task only once indexing
        // catches up, hence the polling below.
        Talks.rest(host, "alice", "comments/comment/resolve", Map.of("contentId", page, "commentId", closed));

        assertTrue(host.get("carol", "/users/viewmyprofile.action").body().contains("href=\"/users/talk-tasks.action\""));
        String carol = TestHost.check(host.get("carol", "/users/talk-tasks.action")).body();
        // Refetches up to 50 times at 100 ms, about five seconds, while the resolved task still
        // shows; if it never leaves, the assertFalse below fails with the last body.
        for (int i = 0; i < 50 && carol.contains("Closed task"); i++) {
            Thread.sleep(100);
            carol = TestHost.check(host.get("carol", "/users/talk-tasks.action")).body();
        }
        // The hidden task, viewable by carol, does reach her own tab.
        assertTrue(carol.contains("<tr class=\"talk-task\" data-comment-id=\"" + open + "\">") && carol.contains("Hidden task"), carol);
        assertFalse(carol.contains("Closed task"), carol);
        assertTrue(carol.contains("<a href=\"/users/talk-tasks.action?username=carol&amp;filter=resolved\">"), carol);
        String resolved = TestHost.check(host.get("carol", "/users/talk-tasks.action?username=carol&filter=resolved")).body();
        assertTrue(resolved.contains("Closed task") && resolved.contains("<td class=\"talk-status\">Resolved</td>") && !resolved.contains("Open task"), resolved);
        // Bob opens carol's tab through the username parameter; he sees her open task but not the
        // task whose viewableUsers lists only carol.
        String seenByBob = TestHost.check(host.get("bob", "/users/talk-tasks.action?username=carol")).body();
        assertTrue(seenByBob.contains("Open task") && !seenByBob.contains(hidden), seenByBob);
    }

    private static String favourite(String talk, long page, boolean favorite) throws Exception {
        return TestHost.check(host.get("carol", "/users/favorite-talks.action?commentId=" + talk + "&contentId=" + page + "&favorite=" + favorite)).body();
    }

    /**
     * Builds name/value pairs with the assignee pair first, then the caller's pairs; task(page,
     * "Hidden task", "viewableUsers", "carol") passes assignee, carol, viewableUsers, carol. Type
     * 2 goes to Talks.insert, and the id of the first entry of the response's comments array is
     * returned.
     */
    private static String task(long page, String text, String... viewers) throws Exception {
        String[] more = new String[viewers.length + 2];
        more[0] = "assignee";
        more[1] = "carol";
        // Copying at offset 2 keeps the assignee pair in front of any extra pairs.
        System.arraycopy(viewers, 0, more, 2, viewers.length);
        return TestHost.check(Talks.insert(host, "alice", page, 2, text, more)).json().path("comments").get(0).path("id").asText();
    }
}
