/*
 * Runs the plugin's scheduled jobs by hand through the admin run URL and checks their effects:
 * mails, search results, favourites after renames, and workbox notifications. The host is started
 * once with the licence installed, and the first plugin of the host is kept to reach its Spring
 * beans, BandanaManager and PageReindexationCacheManager. The mail helper picks one captured mail
 * by recipient and text, search counts CQL hits, and workbox polls the mywork notification feed
 * for a talk. Mail counts are taken before each job run so only mails from that run are examined.
 */
package com.norvonex.confluence.talk;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.talk.cache.PageReindexationCacheManager;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.job.MailJob;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled jobs, the Confluence event listener, the plugin's own events, and the workbox. */
class JobsAndEventsTest {
    static TestHost host;
    /**
     * The host's first plugin; its context gives the plugin's beans, and callUnchecked runs code
     * such as queue::get through it.
     */
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(MailJob.class);
        plugin = host.host.plugins().get(0);
        host.space("admin", "DS");
        // The licence is installed once for every test of the class, before any of them runs.
        host.license();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * A reply makes its author watch the page and a mention makes the mentioned user watch it; the mail job
     * then mails new replies to the watchers, a like to the reply's author and a priority change to the watchers, each once.
     */
    @Test
    void mailsRepliesLikesAndPriorities() throws Exception {
        long page = host.page("alice", "DS", "Mailed", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Question");
        Talks.rest(host, "bob", "replies/add", Map.of("contentId", page, "commentId", talk, "reply-text", "Answer, [~carol]?"));
        Talks.rest(host, "carol", "replies/like", Map.of("contentId", page, "commentId", talk, "replyId", 1));
        Talks.rest(host, "alice", "comments/comment/priority", Map.of("contentId", page, "commentId", talk, "priority", 30));
        // Before the job runs, the pending notification is kept in Bandana's global context under
        // "talk-notification-" plus the talk id, and its text must name the talk.
        String old = (String) plugin.getContext().getBean(BandanaManager.class)
                .getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "talk-notification-" + talk);
        assertTrue(old != null && old.contains(talk), old);

        // Counting first lets subList take only the mails this run sends; the subject filter then
        // keeps those about the Mailed page in the DS space.
        int before = host.mails().size();
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=talk-mail-job"));
        List<String> mails = host.mails().subList(before, host.mails().size()).stream()
                .filter(m -> m.contains("Subject: [talk] DS space > Mailed\n")).toList();
        // Alice watches the page and gets the reply mail, with links to the reply anchor and to
        // the favourite-talks link, and the priority image attached as a related part named
        // priority-30.
        String replies = mail(mails, "alice@", "new replies on");
        assertTrue(replies.contains("<b>Bob Baker</b>") && replies.contains("Answer, [~carol]?")
                && replies.contains("href=\"/pages/viewpage.action?pageId=" + page + "#link-" + talk + "-reply\">Reply</a>")
                && replies.contains("href=\"/users/favorite-talks.action?commentId=" + talk + "&contentId=" + page + "&favorite=true#link-" + talk + "\">Add to favourite talks</a>")
                && replies.contains("Related-Part: priority-30 (image/png)"), replies);
        // Carol was mentioned in the reply, so she watches the page and gets the reply mail too.
        assertTrue(mail(mails, "carol@", "new replies on").contains("Answer, [~carol]?"));
        String like = mail(mails, "alice@", "liked a reply on");
        assertTrue(like.contains("<b>Carol Clark</b> liked a reply") && like.contains("Question"), like);
        // Bob watches the page since replying, so he gets alice's priority change.
        String priority = mail(mails, "bob@", "changed the priority");
        assertTrue(priority.contains("<b>Alice Archer</b> changed the priority") && priority.contains("<span class=\"talk-new-priority\">30</span>"), priority);
        // No mail addressed to bob comes from bob, so a user's own reply is not mailed back.
        assertFalse(String.join("", mails).contains("To: Bob Baker <bob@example.com>\nFrom: Bob Baker"), "no mail of one's own reply");
        // The exact count catches duplicates; on failure the message lists every mail of the run,
        // separated by dashes.
        assertEquals(6, mails.size(), String.join("\n----\n", mails));

        int after = host.mails().size();
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=talk-mail-job"));
        // A second run must send nothing, so each event is mailed only once.
        assertEquals(after, host.mails().size());
    }

    /** A reply queues its page for reindexing, which the job does; a page update takes the page off the queue. */
    @Test
    void reindexesPagesWithNewReplies() throws Exception {
        long page = host.page("alice", "DS", "Indexed", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Question");
        // Placing the macro in the page body makes the talk part of the page's indexed content.
        host.edit("alice", page, "<p>Text" + Talks.macro(talk) + "</p>");
        Talks.rest(host, "bob", "replies/add", Map.of("contentId", page, "commentId", talk, "reply-text", "Walrus"));
        // Right after the reply its word is not searchable; only running the reindex job brings
        // the count to 1.
        assertEquals(0, search("talk ~ \"walrus\""));
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=talk-page-reindex-job"));
        assertEquals(1, search("talk ~ \"walrus\""));

        // A second reply queues the page again, which the queue check below confirms.
        Talks.rest(host, "bob", "replies/add", Map.of("contentId", page, "commentId", talk, "reply-text", "Again"));
        PageReindexationCacheManager queue = plugin.getContext().getBean(PageReindexationCacheManager.class);
        assertTrue(plugin.callUnchecked(queue::get).contains(page));
        // The body differs from the previous edit by one space, so this edit changes the content;
        // the page must then be gone from the queue.
        host.edit("alice", page, "<p>Text " + Talks.macro(talk) + "</p>");
        assertFalse(plugin.callUnchecked(queue::get).contains(page));
    }

    /** Renaming a page or its space renames it in the favourite talks of each user. */
    @Test
    void renamesReachFavourites() throws Exception {
        // A space of its own lets the test rename it without affecting the DS space the other
        // tests use.
        host.space("admin", "RN");
        long page = host.page("alice", "RN", "Before", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Starred");
        // Carol favourites the talk through REST rather than the mail link.
        Talks.rest(host, "carol", "comments/settings/favorite", Map.of("contentId", page, "commentId", talk, "favorite", true));
        String favourites = TestHost.check(host.get("carol", "/users/favorite-talks.action")).body();
        assertTrue(favourites.contains("<td class=\"talk-space\">RN space</td>") && favourites.contains(">Before</a>"), favourites);

        // The current version is read first because the content PUT must send the next version
        // number, e.g. 2 when the page is at version 1.
        TestHost.Response current = TestHost.check(host.get("alice", "/rest/api/content/" + page + "?expand=body.storage,version"));
        TestHost.check(host.json("alice", "PUT", "/rest/api/content/" + page, Map.of("type", "page", "title", "After",
                "version", Map.of("number", current.json().path("version").path("number").asInt() + 1),
                "body", Map.of("storage", Map.of("value", "<p>Text</p>", "representation", "storage")))));
        // The space is renamed through the REST space resource; both renames must show up in
        // carol's favourites.
        TestHost.check(host.json("admin", "PUT", "/rest/api/space/RN", Map.of("name", "Renamed")));
        favourites = TestHost.check(host.get("carol", "/users/favorite-talks.action")).body();
        assertTrue(favourites.contains("<td class=\"talk-space\">Renamed</td>") && favourites.contains(">After</a>"), favourites);
    }

    /** A new reply reaches the workbox of each watcher who may see the talk, marked read for its author. */
    @Test
    void repliesReachTheWorkbox() throws Exception {
        long page = host.page("alice", "DS", "Boxed", "<p>Text</p>");
        // Carol's edit makes her watch the page, yet the talk's permissions below list only alice
        // and bob, so she must get no notification.
        host.edit("carol", page, "<p>Text by carol, who now watches the page</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(Set.of(Talks.key(host, "alice"), Talks.key(host, "bob")), Set.of()), "Boxed question");
        Talks.rest(host, "bob", "replies/add", Map.of("contentId", page, "commentId", talk, "reply-text", "Boxed answer"));
        JsonNode alice = workbox("alice", talk);
        // Alice's notification links to the talk's anchor, carries the reply as HTML, holds user
        // and page as a JSON string in metadata, groups by the talk id and is unread.
        assertEquals("{\"application\":\"com.norvonex.confluence.talk.workbox\",\"entity\":\"reply\",\"action\":\"view\",\"itemTitle\":\"Boxed\","
                + "\"itemUrl\":\"" + host.host.baseUrl() + "/pages/viewpage.action?pageId=" + page + "#link-" + talk + "\",\"iconUrl\":\"/images/icons/profilepics/default.png\","
                + "\"description\":\"<p>Boxed answer</p>\",\"metadata\":\"{\\\"user\\\":\\\"Bob Baker\\\",\\\"page\\\":\\\"Boxed\\\"}\","
                + "\"groupingId\":\"" + talk + "\",\"read\":false}", alice.toString());
        // Bob wrote the reply, so his own copy is marked read.
        assertTrue(workbox("bob", talk).path("read").asBoolean());
        assertFalse(TestHost.check(host.get("carol", "/rest/mywork/1/notification")).body().contains(talk));
    }

    /**
     * Polls the mywork feed up to 50 times at 100 ms for a notification whose groupingId is the
     * talk id, and fails with an AssertionError if none appears.
     */
    private static JsonNode workbox(String user, String talk) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (JsonNode notification : TestHost.check(host.get(user, "/rest/mywork/1/notification")).json()) {
                if (talk.equals(notification.path("groupingId").asText())) {
                    return notification;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No workbox notification of " + talk + " for " + user);
    }

    /**
     * Matches a mail whose first line starts with "To: " and contains the recipient fragment, and
     * whose text contains the phrase anywhere; "alice@" only matches mails addressed to alice. The
     * first match wins, and none fails with the full list.
     */
    private static String mail(List<String> mails, String to, String text) {
        return mails.stream().filter(m -> m.startsWith("To: ") && m.substring(0, m.indexOf('\n')).contains(to) && m.contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError("No mail to " + to + " with " + text + " in " + mails));
    }

    /**
     * URL-encodes the CQL as UTF-8 and returns the size field of the search response as alice sees
     * it.
     */
    private static int search(String cql) throws Exception {
        return TestHost.check(host.get("alice", "/rest/api/search?cql=" + URLEncoder.encode(cql, StandardCharsets.UTF_8))).json().path("size").asInt();
    }
}
