/*
 * Exercises the replies REST resource end to end on one shared host, with the Talks helpers
 * creating talks and calling the endpoints. The single test relies on the order of its steps: the
 * talk's own text counts as reply 1, and the refused add calls store nothing, so the first added
 * reply is 2.
 */
package com.norvonex.confluence.talk;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.rest.ReplyResource;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The replies REST resource, /rest/talk/1.0/replies. */
class ReplyResourceTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(ReplyResource.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A reply is added (an assignee makes the talk a task), edited by its author only, liked and deleted; all but liking need the licence. */
    @Test
    void addEditLikeAndDelete() throws Exception {
        long page = host.page("alice", "DS", "Replies", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Question");
        Map<String, Object> add = new HashMap<>(Map.of("contentId", page, "commentId", talk, "reply-text", "Answer"));
        // Without a licence, adding a reply is refused.
        assertEquals(403, host.post("bob", Talks.REST + "replies/add", add).status());

        host.license();
        // An assignee with no such user is rejected with 400 and a plain-text message.
        add.put("assignee", "nobody");
        TestHost.Response unknown = host.post("bob", Talks.REST + "replies/add", add);
        assertEquals(400, unknown.status());
        assertEquals("assignee not exist", unknown.body());
        add.put("assignee", "carol");
        JsonNode reply = Talks.rest(host, "bob", "replies/add", add);
        assertEquals(2, reply.path("id").asInt(), reply.toString());
        assertEquals("Carol Clark", reply.path("assigneeFullName").asText());
        JsonNode comment = load(page, talk);
        // Giving the reply an assignee changes the talk's type to 2 and copies the assignee's full
        // name onto it.
        assertEquals(2, comment.path("type").asInt(), comment.toString());
        assertEquals("Carol Clark", comment.path("assigneeFullName").asText());

        Map<String, Object> edit = Map.of("contentId", page, "commentId", talk, "replyId", 2, "reply-text", "Answer!");
        // Only the reply's author may edit it; anyone else gets 403.
        assertEquals(403, host.post("alice", Talks.REST + "replies/edit", edit).status());
        // The edited text comes back wrapped in a paragraph.
        assertEquals("<p>Answer!</p>", Talks.rest(host, "bob", "replies/edit", edit).path("htmlText").asText());
        Map<String, Object> reply2 = Map.of("contentId", page, "commentId", talk, "replyId", 2);
        JsonNode liked = Talks.rest(host, "carol", "replies/like", reply2);
        // Likes are stored as a list of user keys, not user names.
        assertEquals("[\"" + Talks.key(host, "carol") + "\"]", liked.path("likes").toString(), liked.toString());

        assertEquals(403, host.form("alice", "DELETE", Talks.REST + "replies/delete", reply2).status());
        TestHost.check(host.form("bob", "DELETE", Talks.REST + "replies/delete", reply2));
        // Only the talk's own reply 1 is left after the delete.
        assertEquals(1, load(page, talk).path("replies").size());

        Talks.archive(host, "alice", page, talk);
        TestHost.Response archived = host.post("carol", Talks.REST + "replies/like", Map.of("contentId", page, "commentId", talk, "replyId", 1));
        // Liking a reply on an archived talk fails with a server error whose body is archived.
        assertEquals(500, archived.status());
        assertEquals("archived", archived.body());

        // A talk whose reply is liked is deleted, likes and all, through the manager the plugin exports.
        String likedTalk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Liked");
        Talks.rest(host, "carol", "replies/like", Map.of("contentId", page, "commentId", likedTalk, "replyId", 1));
        // The lookup runs as the author after the delete through the exported manager, and must
        // find nothing.
        assertNull(Talks.as(host, "alice", () -> {
            TalkManager talks = host.host.exported(TalkManager.class).get(0);
            talks.deleteComment(likedTalk);
            return talks.getComment(host.host.contents().getAbstractPage(page), likedTalk);
        }));
    }

    /**
     * Reads the talk back as its author through the comments endpoint; the first entry of comments
     * is the talk itself, with its type and replies.
     */
    private static JsonNode load(long page, String talk) throws Exception {
        return Talks.rest(host, "alice", "comments/comments-and-user-permissions", Map.of("contentId", page, "commentId", talk))
                .path("comments").get(0);
    }
}
