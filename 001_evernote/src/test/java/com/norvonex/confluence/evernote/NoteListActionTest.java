/*
 * Drives the note-list page through the host as a logged-in user. Licence state is set first, the
 * user is connected through the OAuth steps in Evernote.connect, and the page is then read as
 * HTML. The page's saved choices come from the last REST note query, so it shows that query's
 * notebook, sort and account. A reset drops the connection again.
 */
package com.norvonex.confluence.evernote;

import com.norvonex.confluence.evernote.actions.NoteListAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoteListActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(NoteListAction.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** As users run it: without a licence the page shows the refusal, connected or not. */
    @Test
    void withoutLicenceShowsRefusal() throws Exception {
        // Setting the licence of the first listed plugin to null removes it. The other tests call
        // host.license() first, so they do not depend on running before or after this one.
        host.host.licences().set(host.host.plugins().get(0).getKey(), null);
        String page = TestHost.check(host.get("bob", "/plugins/evernote/notes.action")).body();
        assertTrue(page.contains("id=\"no-license\""), page);
    }

    /** Behind the licence check: a user not connected is asked to connect; a connected one gets the saved choices. */
    @Test
    void showsSavedChoices() throws Exception {
        host.license();
        String unconnected = TestHost.check(host.get("alice", "/plugins/evernote/notes.action")).body();
        assertTrue(unconnected.contains("id=\"need-auth\""), unconnected);

        TestHost.check(Evernote.connect(host, "alice", "alice", false));
        String fresh = TestHost.check(host.get("alice", "/plugins/evernote/notes.action")).body();
        assertTrue(fresh.contains("<span id=\"evernote-user\">alice</span>"), fresh);
        // Before any note query has been made, the page preselects sort 1, Created, and the
        // business account.
        assertTrue(fresh.contains("<option value=\"1\" selected=\"selected\">Created"), fresh);
        assertTrue(fresh.contains("<option value=\"true\" selected=\"selected\">Business"), fresh);

        // This query uses sort 5 ascending, the personal account and a notebook, and the next page
        // load must show exactly these as saved choices.
        TestHost.check(host.get("alice", "/rest/evernote/1.0/note-getter?offset=0&words=&notebookGuid=nb-alice-recipes"
                + "&isBusiness=false&sortId=5&sortAscending=true&tags="));
        String saved = TestHost.check(host.get("alice", "/plugins/evernote/notes.action")).body();
        assertTrue(saved.contains("name=\"notebookGuid\" value=\"nb-alice-recipes\""), saved);
        assertTrue(saved.contains("<option value=\"5\" selected=\"selected\">Title"), saved);
        assertTrue(saved.contains("<option value=\"true\" selected=\"selected\">Ascending"), saved);
        assertTrue(saved.contains("<option value=\"false\" selected=\"selected\">Personal"), saved);

        // action=reset answers with a redirect and clears the connection, so the next load asks
        // the user to connect again.
        TestHost.Response reset = host.get("alice", "/plugins/evernote/notes.action?action=reset");
        assertEquals(302, reset.status());
        assertTrue(TestHost.check(host.get("alice", "/plugins/evernote/notes.action")).body().contains("id=\"need-auth\""));
    }

    /** Behind the licence check: a rate-limited Evernote account gets the rate-limit view. */
    @Test
    void rateLimitIsShown() throws Exception {
        host.license();
        // The result of the handshake is not checked, because for this rate-limited account it can
        // already end in the rate-limit view; the page then reports Evernote's 900-second wait.
        Evernote.connect(host, "carol", "carol", false);
        String page = TestHost.check(host.get("carol", "/plugins/evernote/notes.action")).body();
        assertTrue(page.contains("<span id=\"rate-limit-duration\">900</span>"), page);
    }
}
