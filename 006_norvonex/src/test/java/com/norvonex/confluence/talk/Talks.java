package com.norvonex.confluence.talk;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.manager.TalkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Plugin;
import standin.TestHost;

/** Talks made through the TalkManager the plugin exports, as another plugin makes them, and pages edited as users edit them. */
final class Talks {
    private Talks() {
    }

    /**
     * These match the type numbers the upgrade gives old talks: 0 for a talk, 1 for a suggestion
     * and 2 for a task.
     */
    static final int TALK = 0;
    static final int SUGGESTION = 1;
    /**
     * This ends with a slash, so the paths appended to it start without one.
     */
    static final String REST = "/rest/talk/1.0/";

    /** A talk (of a type: talk or suggestion) on the page by the user, with its replies; viewers are those that may see it (none: everybody). */
    static String talk(TestHost host, String user, long pageId, int type, String color, Permissions viewers, String... replies) {
        // This runs inside the plugin as the given user, so the manager records that user as the
        // author.
        return as(host, user, () -> {
            TalkManager talks = host.host.exported(TalkManager.class).get(0);
            AbstractPage page = host.host.contents().getAbstractPage(pageId);
            Comment comment = new Comment(null, null, viewers, false);
            comment.setColor(color);
            comment.setType(type);
            // At least one reply is required, since with none replies[0] throws. The first reply
            // is saved with the talk, and later ones are added to its id.
            String id = talks.saveComment(page, comment, new Reply(1, key(host, user), replies[0]));
            for (int i = 1; i < replies.length; i++) {
                talks.addReply(page, id, new Reply(key(host, user), replies[i]));
            }
            return id;
        });
    }

    static void archive(TestHost host, String user, long pageId, String talkId) {
        // The null return only satisfies the Callable that as() takes.
        as(host, user, () -> {
            host.host.exported(TalkManager.class).get(0).archiveComment(host.host.contents().getAbstractPage(pageId), talkId,
                    new Reply(key(host, user), "archived"), true);
            return null;
        });
    }

    /** The page's view, once it contains the text: the plugin records the talks of a page while it is indexed, in the background. */
    static String viewWhen(TestHost host, String user, long pageId, String expected) throws Exception {
        String view = view(host, user, pageId);
        // This makes up to 50 tries 100 ms apart, about 5 seconds. The last view is returned even
        // without the text, so callers must still assert on it.
        for (int i = 0; i < 50 && !view.contains(expected); i++) {
            Thread.sleep(100);
            view = view(host, user, pageId);
        }
        return view;
    }

    static void resolve(TestHost host, String user, long pageId, String talkId) {
        as(host, user, () -> {
            host.host.exported(TalkManager.class).get(0).resolveComment(host.host.contents().getAbstractPage(pageId), talkId,
                    new Reply(key(host, user), "resolved"), pageId, pageId, false, null);
            return null;
        });
    }

    /**
     * The user is set on the thread only for the work. The finally reset keeps the user from
     * staying on the thread, also when the work throws.
     */
    static <T> T as(TestHost host, String user, Callable<T> work) {
        Plugin plugin = host.host.plugins().get(0);
        return plugin.callUnchecked(() -> {
            AuthenticatedUserThreadLocal.set(host.host.users().getUserByName(user));
            try {
                return work.call();
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        });
    }

    static String key(TestHost host, String user) {
        return host.host.users().getUserByName(user).getKey().getStringValue();
    }

    /** The talk macro as the plugin writes it into storage. */
    static String macro(String talkId) {
        // Tests compare storage against this text, so it must match the plugin's output character
        // for character.
        return "<ac:structured-macro ac:name=\"talk\" ac:schema-version=\"1\"><ac:parameter ac:name=\"id\">" + talkId
                + "</ac:parameter></ac:structured-macro>";
    }

    /** Posts a form to the plugin's REST resource as the user and answers the JSON it gives. */
    static JsonNode rest(TestHost host, String user, String path, Map<String, ?> form) throws Exception {
        String body = TestHost.check(host.post(user, REST + path, form)).body();
        // An empty answer is read as JSON null instead of failing to parse.
        return TestHost.JSON.readTree(body.isEmpty() ? "null" : body);
    }

    /** Places a talk of the type (talk, task with an assignee, or a suggestion of the selected text) through comment/insert, as the user does. */
    static TestHost.Response insert(TestHost host, String user, long pageId, int type, String text, String... more) throws Exception {
        // The fields are copied into a HashMap because Map.of is immutable and more fields are put
        // in below. pageVersion is the current one, which costs an extra request.
        Map<String, Object> form = new HashMap<>(Map.of("contentId", pageId, "pageVersion", version(host, pageId), "elementId", 0,
                "lineBreakId", -1, "reply-text", text, "color", "yellow", "priority", 10, "type", type));
        form.put("lastFetchTime", System.currentTimeMillis());
        // more holds name and value pairs. A later value replaces a default of the same name, and
        // an odd count throws at the last name.
        for (int i = 0; i < more.length; i += 2) {
            form.put(more[i], more[i + 1]);
        }
        return host.post(user, REST + "comments/comment/insert", form);
    }

    static int version(TestHost host, long pageId) throws Exception {
        // Jackson reads a missing version as 0.
        return storage(host, pageId).path("version").path("number").asInt();
    }

    /** The page with its storage body and version, from the content API. */
    static JsonNode storage(TestHost host, long pageId) throws Exception {
        // This is always read as admin, whatever user the test acts as.
        return TestHost.check(host.get("admin", "/rest/api/content/" + pageId + "?expand=body.storage,version")).json();
    }

    static String view(TestHost host, String user, long pageId) throws Exception {
        return TestHost.check(host.get(user, "/pages/viewpage.action?pageId=" + pageId)).body();
    }
}
