/*
 * Exercises the plugin's comments REST resource on a TestHost running TalkResource. It calls the
 * resource as different users (alice, bob, carol, or none) and checks the JSON answers, the status
 * codes and the page storage those calls change. Before each test the licence is cleared, so every
 * test starts unlicensed and calls host.license() where licensed behaviour is needed. This lets
 * the tests show which endpoints refuse with 403 without a licence and which still work. Page
 * versions are read back through the content API, which proves that each successful insertion
 * stores one new version and that refused ones store none.
 */
package com.norvonex.confluence.talk;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.rest.TalkResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The comments REST resource, /rest/talk/1.0/comments. */
class TalkResourceTest {
    /**
     * Shared by all tests; DS is created once, and pages made by one test remain for the others.
     */
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(TalkResource.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @BeforeEach
    void noLicence() {
        // Sets the licence of the first listed plugin to null, relying on index 0 being the plugin
        // under test, as Talks.as does. Tests that call host.license() would otherwise pass their
        // licence on to whichever test runs next.
        host.host.licences().set(host.host.plugins().get(0).getKey(), null);
    }

    /** Each talk comes with its page's rights; a talk the user may not see is left out, and alone it is refused; new replies come as updates. */
    @Test
    void loadsCommentsAsTheUserMaySeeThemAndTheirUpdates() throws Exception {
        long locked = host.page("alice", "DS", "Locked", "<p>One</p>");
        host.restrictEditing(locked);
        long open = host.page("alice", "DS", "Open", "<p>Two</p>");
        // The hidden talk's Permissions name only alice's user key as viewer, so bob must not get
        // it. The shown talk has empty Permissions, which means everybody may see it.
        String hidden = Talks.talk(host, "alice", locked, Talks.TALK, "", new Permissions(Set.of(Talks.key(host, "alice")), Set.of()), "Private");
        String shown = Talks.talk(host, "alice", open, Talks.TALK, "red", new Permissions(), "Public news");

        // contentId and commentId are parallel lists, pairing page and talk by position. The
        // hidden talk is dropped from the answer rather than failing the whole request.
        JsonNode loaded = Talks.rest(host, "bob", "comments/comments-and-user-permissions",
                Map.of("contentId", List.of(locked, open), "commentId", List.of(hidden, shown)));
        JsonNode comments = loaded.path("comments");
        assertEquals(1, comments.size(), loaded.toString());
        assertEquals(shown, comments.get(0).path("id").asText());
        // canEditPage reflects the page's own rights, while hasEditPermission stays false without
        // a licence. These are two separate checks.
        assertTrue(comments.get(0).path("canEditPage").asBoolean(), loaded.toString());
        assertEquals("red", comments.get(0).path("color").asText());
        assertEquals("<p>Public news</p>", comments.get(0).path("replies").get(0).path("htmlText").asText());
        assertFalse(comments.get(0).path("userPermissions").path("hasEditPermission").asBoolean(), "no licence, no edits");
        assertFalse(loaded.path("licenseAttributes").path("isLicenseActive").asBoolean());
        // Asked for only the talk bob may not see, the endpoint refuses with 403 instead of
        // answering with an empty list.
        assertEquals(403, host.post("bob", Talks.REST + "comments/comments-and-user-permissions",
                Map.of("contentId", locked, "commentId", hidden)).status());

        // The state bob has already seen: one reply on the shown talk. While nothing is newer,
        // updates is an empty array.
        Map<String, Object> seen = Map.of("contentIds", open, "commentIds", shown, "replyIds", 1);
        assertEquals("[]", Talks.rest(host, "bob", "comments/updates", seen).toString());
        host.license();
        // Adding a reply is done after licensing. The following updates call returns only the new
        // reply, so its replies list has size 1 and text More.
        Talks.rest(host, "alice", "replies/add", Map.of("contentId", open, "commentId", shown, "reply-text", "More"));
        JsonNode updates = Talks.rest(host, "bob", "comments/updates", seen);
        assertEquals("More", updates.get(0).path("replies").get(0).path("text").asText(), updates.toString());
        assertEquals(1, updates.get(0).path("replies").size());

        // params returns the talk's question, which is the text of its first reply.
        JsonNode params = TestHost.check(host.get("bob", Talks.REST + "comments/comment/params?contentId=" + open + "&commentId=" + shown)).json();
        assertEquals("Public news", params.path("question").asText(), params.toString());
        // The reply-text is URL-encoded as One, a blank line, then Two; the preview renders it as
        // two paragraphs.
        assertEquals("<p>One</p><p>Two</p>", TestHost.check(host.get("bob", Talks.REST
                + "comments/reply/preview?contentId=" + open + "&reply-text=One%0A%0ATwo")).json().path("htmlText").asText());
        // like/users maps user keys to users; alice's key comes back as her full name.
        JsonNode likers = Talks.rest(host, "bob", "comments/like/users", Map.of("userKeys", List.of(Talks.key(host, "alice"))));
        assertEquals("Alice Archer", likers.get(0).path("username").asText(), likers.toString());
    }

    /** A talk goes into the page at the place chosen and a suggestion marks its text, each in a new page version; a task needs a known assignee; who may not comment is refused. */
    @Test
    void insertsTalksAndSuggestionsIntoThePage() throws Exception {
        long page = host.page("alice", "DS", "Inserted", "<p>Intro text here</p><p>Second para</p>");
        // prevText and nextText locate the insertion point: the talk macro goes right after "Intro
        // text" and before " here". One page version, with the message Talk added, is stored.
        JsonNode inserted = TestHost.check(Talks.insert(host, "bob", page, Talks.TALK, "Why?", "prevText", "Intro text", "nextText", " here")).json();
        String talk = inserted.path("comments").get(0).path("id").asText();
        JsonNode stored = Talks.storage(host, page);
        assertEquals(2, stored.path("version").path("number").asInt());
        assertEquals("Talk added", stored.path("version").path("message").asText());
        String body = stored.path("body").path("storage").path("value").asText();
        assertTrue(body.startsWith("<p>Intro text<ac:structured-macro ac:schema-version=\"1\" ac:name=\"talk\"") && body.contains(
                "<ac:parameter ac:name=\"id\">" + talk + "</ac:parameter></ac:structured-macro> here</p><p>Second para</p>"), body);

        // A suggestion with originalSelection Second, numMatches 1 and matchIndex 0 wraps the
        // first occurrence of Second in an inline-comment-marker. It produces version 3.
        JsonNode suggested = TestHost.check(Talks.insert(host, "bob", page, Talks.SUGGESTION, "Third", "suggestion", "true",
                "originalSelection", "Second", "numMatches", "1", "matchIndex", "0")).json();
        String suggestion = suggested.path("comments").get(0).path("id").asText();
        body = Talks.storage(host, page).path("body").path("storage").path("value").asText();
        assertTrue(body.endsWith("<p><ac:inline-comment-marker ac:ref=\"" + suggestion + "\">Second</ac:inline-comment-marker> para</p>"), body);
        assertEquals(3, Talks.version(host, page));
        String view = Talks.view(host, "alice", page);
        // The view shows the marker as a span coloured yellow, the colour the insert helper sends
        // by default.
        assertTrue(view.contains("<span class=\"talk-suggestion visible yellow\" href=\"link-" + suggestion + "\""), view);
        // The page holds one Second, but the request claims two matches and asks for the second.
        // The resource answers 500 with not-inserted and stores nothing.
        TestHost.Response moved = Talks.insert(host, "bob", page, Talks.SUGGESTION, "x", "suggestion", "true",
                "originalSelection", "Second", "numMatches", "2", "matchIndex", "1");
        assertEquals(500, moved.status());
        assertEquals("not-inserted", moved.body());

        // Type 2 is a task. Its assignee must be a known user name; an unknown one is refused with
        // 400, and a known one comes back with the full name.
        TestHost.Response unknown = Talks.insert(host, "bob", page, 2, "Do it", "assignee", "nobody");
        assertEquals(400, unknown.status());
        assertEquals("assignee not exist", unknown.body());
        JsonNode task = TestHost.check(Talks.insert(host, "bob", page, 2, "Do it", "assignee", "carol")).json().path("comments").get(0);
        assertEquals("Carol Clark", task.path("assigneeFullName").asText(), task.toString());
        // A null user sends the request anonymously, which is refused with 403.
        assertEquals(403, Talks.insert(host, null, page, Talks.TALK, "Anonymous?").status());
        // Version 4: only the task added a version after 3. The failed suggestion, the unknown
        // assignee and the anonymous attempt left the page unchanged.
        assertEquals(4, Talks.version(host, page));
    }

    /** A draft is saved and its viewers changed without a licence; a talk's viewers only with one, and never once archived. */
    @Test
    void draftsAndViewers() throws Exception {
        long page = host.page("alice", "DS", "Drafts", "<p>Text</p>");
        // All draft calls here run without a licence. The author bob is added to the viewers
        // beside carol, giving bob and carol.
        Map<String, Object> draft = Map.of("question", "Draft?", "contentId", page, "pageVersion", 1, "viewableUsers", "carol");
        String id = Talks.rest(host, "bob", "comments/comment/draft", draft).path("id").asText();
        JsonNode params = TestHost.check(host.get("bob", Talks.REST + "comments/comment/params?contentId=" + page + "&commentId=" + id)).json();
        assertTrue(params.path("isDraft").asBoolean(), params.toString());
        assertEquals(Set.of("bob", "carol"), users(params));
        // Saving again with the commentId updates the same draft; oldViewableUsers removes carol,
        // and the question changes to Draft!.
        Talks.rest(host, "bob", "comments/comment/draft", Map.of("question", "Draft!", "contentId", page, "pageVersion", 1, "commentId", id,
                "oldViewableUsers", "carol"));
        params = TestHost.check(host.get("bob", Talks.REST + "comments/comment/params?contentId=" + page + "&commentId=" + id)).json();
        assertEquals(Set.of("bob"), users(params));
        assertEquals("Draft!", params.path("question").asText());
        // carol may not overwrite bob's draft; the resource answers 403.
        assertEquals(403, host.post("carol", Talks.REST + "comments/comment/draft", Map.of("question", "Mine", "contentId", page, "pageVersion", 1,
                "commentId", id)).status());

        String talk = Talks.talk(host, "bob", page, Talks.TALK, "", new Permissions(), "Open");
        Map<String, Object> viewers = Map.of("contentId", page, "commentId", talk, "viewableUsers", "alice");
        // Changing the viewers of a finished talk needs the licence, so the same request is
        // refused before licensing and accepted after it.
        assertEquals(403, host.post("bob", Talks.REST + "comments/comment/permissions", viewers).status());
        host.license();
        Talks.rest(host, "bob", "comments/comment/permissions", viewers);
        params = TestHost.check(host.get("bob", Talks.REST + "comments/comment/params?contentId=" + page + "&commentId=" + talk)).json();
        assertEquals(Set.of("alice", "bob"), users(params));
        // carol is not among the viewers, so even reading the talk's params is refused.
        assertEquals(403, host.get("carol", Talks.REST + "comments/comment/params?contentId=" + page + "&commentId=" + talk).status());
        Talks.rest(host, "bob", "comments/comment/permissions", Map.of("contentId", page, "commentId", talk, "viewableUsers", "carol"));
        // oldViewableUsers accepts a list here. Removing both alice and carol leaves only the
        // author bob.
        Talks.rest(host, "bob", "comments/comment/permissions", Map.of("contentId", page, "commentId", talk, "oldViewableUsers", List.of("alice", "carol")));
        assertEquals(Set.of("bob"), users(TestHost.check(host.get("bob", Talks.REST + "comments/comment/params?contentId=" + page + "&commentId=" + talk)).json()));
        Talks.archive(host, "bob", page, talk);
        // Once the talk is archived, its viewers can no longer be changed; the resource answers
        // 500 with archived.
        TestHost.Response archived = host.post("bob", Talks.REST + "comments/comment/permissions", viewers);
        assertEquals(500, archived.status());
        assertEquals("archived", archived.body());
    }

    /** Resolving takes a talk out of the page, accepting a suggestion puts its text in, declining drops its marker; archive, colour and priority; all need the licence. */
    @Test
    void resolvesArchivesColoursAndPrioritises() throws Exception {
        long page = host.page("alice", "DS", "Resolved", "<p>Keep this and that</p>");
        // Only prevText is given, so the talk macro goes right after Keep.
        String talk = TestHost.check(Talks.insert(host, "bob", page, Talks.TALK, "Done?", "prevText", "Keep")).json()
                .path("comments").get(0).path("id").asText();
        String accepted = suggest(page, "this", "these");
        String declined = suggest(page, "that", "those");
        Map<String, Object> resolve = Map.of("contentId", page, "commentId", talk);
        // Even alice, who created the page, cannot resolve without a licence.
        assertEquals(403, host.post("alice", Talks.REST + "comments/comment/resolve", resolve).status());

        host.license();
        Talks.rest(host, "alice", "comments/comment/resolve", resolve);
        // suggestionStatus 1 accepts the suggestion, replacing "this" with "these"; 2 declines it,
        // dropping the marker and keeping "that". Resolving the talk removes its macro, so the
        // body ends as "Keep these and that".
        Talks.rest(host, "alice", "comments/comment/resolve", Map.of("contentId", page, "commentId", accepted, "suggestionStatus", 1));
        Talks.rest(host, "alice", "comments/comment/resolve", Map.of("contentId", page, "commentId", declined, "suggestionStatus", 2));
        assertEquals("<p>Keep these and that</p>", Talks.storage(host, page).path("body").path("storage").path("value").asText());
        // Comments are expected in the order requested. For each one, reply 0 is the question and
        // reply 1 is the reply recording the resolution.
        JsonNode loaded = Talks.rest(host, "alice", "comments/comments-and-user-permissions",
                Map.of("contentId", List.of(page, page, page), "commentId", List.of(talk, accepted, declined)));
        for (JsonNode comment : loaded.path("comments")) {
            assertTrue(comment.path("resolved").asBoolean(), comment.toString());
        }
        assertEquals("resolved the talk", loaded.path("comments").get(0).path("replies").get(1).path("text").asText());
        assertEquals("accepted the suggestion", loaded.path("comments").get(1).path("replies").get(1).path("text").asText());
        assertEquals("declined the suggestion", loaded.path("comments").get(2).path("replies").get(1).path("text").asText());

        String other = Talks.talk(host, "bob", page, Talks.TALK, "", new Permissions(), "Colour me");
        // Colour and priority are set while the talk is open. Archiving answers with the reply it
        // adds, whose text is "archived the talk".
        Talks.rest(host, "bob", "comments/comment/color", Map.of("contentId", page, "commentId", other, "color", "green"));
        Talks.rest(host, "bob", "comments/comment/priority", Map.of("contentId", page, "commentId", other, "priority", 30));
        JsonNode reply = Talks.rest(host, "bob", "comments/comment/archive", Map.of("contentId", page, "commentId", other, "archive", true));
        assertEquals("archived the talk", reply.path("text").asText(), reply.toString());
        JsonNode comment = Talks.rest(host, "bob", "comments/comments-and-user-permissions", Map.of("contentId", page, "commentId", other))
                .path("comments").get(0);
        assertEquals("green", comment.path("color").asText(), comment.toString());
        assertEquals(30, comment.path("priority").asInt());
        assertTrue(comment.path("archived").asBoolean());
        // Once archived, a colour change is refused with 403, while resolving answers 500 with
        // archived.
        assertEquals(403, host.post("bob", Talks.REST + "comments/comment/color", Map.of("contentId", page, "commentId", other, "color", "red")).status());
        TestHost.Response again = host.post("bob", Talks.REST + "comments/comment/resolve", Map.of("contentId", page, "commentId", other));
        assertEquals(500, again.status());
        assertEquals("archived", again.body());
    }

    /** Each user's settings, and favourites of talks the user may see. */
    @Test
    void settingsAndFavourites() throws Exception {
        JsonNode before = TestHost.check(host.get("carol", Talks.REST + "comments/settings")).json();
        // carol's defaults as an exact JSON string, so both field order and values must match.
        assertEquals("{\"isView\":true,\"isInsert\":false,\"isFeatureDiscovery\":true,\"isFavFD\":true,\"isLicenseActive\":false,"
                + "\"isEvalExpiring\":false,\"isReadOnlyMode\":false,\"shouldShowTasksInProfile\":true}", before.toString());
        // view and insert take an explicit value. The three settings posted with an empty form
        // each switch from true to false, as the after string shows.
        Talks.rest(host, "carol", "comments/settings/view", Map.of("value", "false"));
        Talks.rest(host, "carol", "comments/settings/insert", Map.of("value", "true"));
        for (String setting : List.of("feature-discovery", "fav-fd", "disable-show-tasks-in-profile")) {
            Talks.rest(host, "carol", "comments/settings/" + setting, Map.of());
        }
        JsonNode after = TestHost.check(host.get("carol", Talks.REST + "comments/settings")).json();
        assertEquals("{\"isView\":false,\"isInsert\":true,\"isFeatureDiscovery\":false,\"isFavFD\":false,\"isLicenseActive\":false,"
                + "\"isEvalExpiring\":false,\"isReadOnlyMode\":false,\"shouldShowTasksInProfile\":false}", after.toString());
        // Settings are per user: carol's changes leave bob's isView true.
        assertTrue(TestHost.check(host.get("bob", Talks.REST + "comments/settings")).json().path("isView").asBoolean());

        long page = host.page("alice", "DS", "Favourites", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Star me");
        // secret is visible only to alice, so carol may not favourite it; the resource answers
        // 403.
        String secret = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(Set.of(Talks.key(host, "alice")), Set.of()), "Mine");
        Talks.rest(host, "carol", "comments/settings/favorite", Map.of("contentId", page, "commentId", talk, "favorite", true));
        assertEquals(403, host.post("carol", Talks.REST + "comments/settings/favorite",
                Map.of("contentId", page, "commentId", secret, "favorite", true)).status());
        Map<String, Object> load = Map.of("contentId", page, "commentId", talk);
        // The favourite flag shows in carol's load of the talk and clears again after favourite is
        // set to false.
        assertTrue(Talks.rest(host, "carol", "comments/comments-and-user-permissions", load).path("comments").get(0).path("favorite").asBoolean());
        Talks.rest(host, "carol", "comments/settings/favorite", Map.of("contentId", page, "commentId", talk, "favorite", false));
        assertFalse(Talks.rest(host, "carol", "comments/comments-and-user-permissions", load).path("comments").get(0).path("favorite").asBoolean());
    }

    /**
     * Inserts a suggestion as bob that replaces text with replacement and returns its id. It sends
     * numMatches 1, so text must occur exactly once in the page.
     */
    private static String suggest(long page, String text, String replacement) throws Exception {
        return TestHost.check(Talks.insert(host, "bob", page, Talks.SUGGESTION, replacement, "suggestion", "true",
                "originalSelection", text, "numMatches", "1", "matchIndex", "0")).json().path("comments").get(0).path("id").asText();
    }

    /**
     * Collects the usernames under permissions.users into a TreeSet. A missing path yields an
     * empty set, because Jackson's path returns a missing node with no elements. Set equality lets
     * it compare with Set.of.
     */
    private static Set<String> users(JsonNode params) {
        Set<String> users = new java.util.TreeSet<>();
        params.path("permissions").path("users").forEach(user -> users.add(user.path("username").asText()));
        return users;
    }
}
