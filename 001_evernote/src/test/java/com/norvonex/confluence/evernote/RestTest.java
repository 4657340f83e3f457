/*
 * Exercises the three REST resources, notebooks-getter, tags-getter and note-getter, as two users
 * who are connected once before all tests. Each response is JSON holding an htmlView string of
 * rendered markup, plus paging or selection fields, and the tests check the markup by counting
 * fragments. Rate limits are set on the shared Evernote server and are cleared in a finally block,
 * so the other tests keep working whatever order they run in.
 */
package com.norvonex.confluence.evernote;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.evernote.rest.NotesGetterResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;
import standin.evernote.EvernoteServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestTest {
    static final String REST = "/rest/evernote/1.0/";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(NotesGetterResource.class);
        TestHost.check(Evernote.connect(host, "alice", "alice", false));
        TestHost.check(Evernote.connect(host, "bob", "bob", false));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Builds a note-getter query with sort 2 descending, which the notes test relies on to get the
     * newest update first. Words and tags are put into the URL unencoded, so callers pass only
     * URL-safe text.
     */
    static JsonNode notes(String user, int offset, String words, String notebook, boolean business, String tags) throws Exception {
        return TestHost.check(host.get(user, REST + "note-getter?offset=" + offset + "&words=" + words + "&notebookGuid=" + notebook
                + "&isBusiness=" + business + "&sortId=2&sortAscending=false&tags=" + tags)).json();
    }

    static int count(String html, String what) {
        // Counts the matches of a regular expression in the text. Split with limit -1 keeps
        // trailing empty pieces, so two matches always give three pieces, even when the last match
        // ends the string. Callers therefore pass patterns without regex special characters.
        return html.split(what, -1).length - 1;
    }

    /** Personal and business notebooks as HTML, and whether the asked notebook is in the chosen list. */
    @Test
    void notebooks() throws Exception {
        JsonNode personal = TestHost.check(host.get("alice", REST
                + "notebooks-getter?currentNotebook=nb-alice-travel&businessAvailable=true&businessSelected=false")).json();
        String html = personal.path("htmlView").asText();
        assertTrue(html.contains("<li class=\"notebook\" data-guid=\"nb-alice-travel\">Travel</li>"), html);
        assertTrue(html.contains("<ul class=\"business-notebooks\">") && html.contains("Meeting Notes"), html);
        assertEquals("nb-alice-travel", personal.path("currentNotebook").asText());

        JsonNode business = TestHost.check(host.get("alice", REST
                + "notebooks-getter?currentNotebook=nb-alice-travel&businessAvailable=true&businessSelected=true")).json();
        // With the business list selected, the personal notebook GUID is not among the listed
        // notebooks, so currentNotebook comes back as the empty string that
        // NotebookManager.getNotebook returns when nothing matches.
        assertEquals("", business.path("currentNotebook").asText());
        assertTrue(business.path("htmlView").asText().contains("<ul class=\"business-notebooks selected\">"));
    }

    /** Notes a page of 12 at a time, filtered by words, notebook and tags, with their tag names and dates. */
    @Test
    void notes() throws Exception {
        JsonNode first = notes("alice", 0, "", "", false, "");
        assertEquals(12, count(first.path("htmlView").asText(), "class=\"note\""));
        // nextOffset is the offset plus the number of notes returned: 0 + 12 = 12 here, then 12 +
        // 3 = 15 on the second page, where hasNotes turns false.
        assertEquals(12, first.path("nextOffset").asInt());
        assertTrue(first.path("hasNotes").asBoolean());
        assertTrue(first.path("htmlView").asText().contains("data-guid=\"note-a06\""), "newest update first");
        JsonNode rest = notes("alice", 12, "", "", false, "");
        assertEquals(3, count(rest.path("htmlView").asText(), "class=\"note\""));
        assertEquals(15, rest.path("nextOffset").asInt());
        assertFalse(rest.path("hasNotes").asBoolean());

        String recipes = notes("alice", 0, "coffee", "nb-alice-recipes", false, "").path("htmlView").asText();
        assertEquals(1, count(recipes, "class=\"note\""), recipes);
        assertTrue(recipes.contains("<span class=\"title\">Coffee notes</span>"), recipes);
        assertTrue(recipes.contains("<span class=\"tag\">food</span>") && recipes.contains("<span class=\"tag\">important</span>"), recipes);
        assertTrue(recipes.contains("<span class=\"updated\">Mar 15, 2024</span>"), recipes);

        // Two tag GUIDs go comma-separated in one parameter, and exactly one note is expected
        // back.
        String tagged = notes("alice", 0, "", "", false, "tag-alice-trip,tag-alice-todo").path("htmlView").asText();
        assertTrue(tagged.contains("data-guid=\"note-a06\"") && count(tagged, "class=\"note\"") == 1, tagged);
        String none = notes("alice", 0, "nothing-like-this", "", false, "").path("htmlView").asText();
        assertTrue(none.contains("No notes match your search."), none);

        String business = notes("alice", 0, "", "", true, "").path("htmlView").asText();
        assertEquals(4, count(business, "class=\"note\""), business);
        // Business note thumbnails carry the business authentication as the URL-encoded auth
        // parameter.
        assertTrue(business.contains("/thm/note/note-biz04?auth=S%3Db1%3A"), business);
    }

    /** The personal or business tags as HTML. */
    @Test
    void tags() throws Exception {
        String personal = TestHost.check(host.get("bob", REST + "tags-getter?businessSelected=false")).json().path("htmlView").asText();
        assertTrue(personal.contains("<li class=\"tag\" data-guid=\"tag-bob-idea\">idea</li>") && count(personal, "class=\"tag\"") == 2, personal);
        String business = TestHost.check(host.get("alice", REST + "tags-getter?businessSelected=true")).json().path("htmlView").asText();
        assertTrue(business.contains(">q3</li>") && business.contains(">client</li>") && !business.contains(">food</li>"), business);
    }

    /** A rate limit from Evernote comes back as status 500 with the wait in seconds, from every endpoint. */
    @Test
    void rateLimit() throws Exception {
        // The limit is set on the server instance shared by every test class, so it must be
        // cleared in finally even when an assertion fails.
        EvernoteServer.shared().setRateLimit("bob", 120);
        try {
            for (String path : new String[] {"notebooks-getter?currentNotebook=&businessAvailable=false&businessSelected=false",
                    "tags-getter?businessSelected=false",
                    "note-getter?offset=0&words=&notebookGuid=&isBusiness=false&sortId=2&sortAscending=false&tags="}) {
                TestHost.Response limited = host.get("bob", REST + path);
                // Each endpoint turns the rate limit into status 500, with a rateLimit field equal
                // to the seconds set, here 120.
                assertEquals(500, limited.status(), path);
                assertEquals(120, limited.json().path("rateLimit").asInt(), path);
            }
        } finally {
            EvernoteServer.shared().setRateLimit("bob", 0);
        }
    }
}
