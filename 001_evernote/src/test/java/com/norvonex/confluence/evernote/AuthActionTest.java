package com.norvonex.confluence.evernote;

import com.norvonex.confluence.evernote.actions.AuthAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests the auth action against the Evernote test server. The host is shared by the tests, so each
 * test uses its own user to keep token records apart.
 */
class AuthActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(AuthAction.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The handshake stores the user's tokens, which the REST endpoints then use; a second visit resets them and starts again. */
    @Test
    void connectsAndResets() throws Exception {
        // With no tokens stored, the first visit redirects to Evernote's authorize page carrying a
        // new request token.
        TestHost.Response start = host.get("alice", "/plugins/evernote/auth.action");
        assertEquals(302, start.status());
        assertTrue(start.header("Location").startsWith(System.getProperty("evernote.url") + "/OAuth.action?oauth_token="),
                start.header("Location"));

        String done = TestHost.check(Evernote.connect(host, "alice", "alice", false)).body();
        assertTrue(done.contains("id=\"auth-successful\""), done);
        String notebooks = TestHost.check(host.get("alice",
                "/rest/evernote/1.0/notebooks-getter?currentNotebook=&businessAvailable=false&businessSelected=false")).body();
        // Notebooks come from the connected Evernote account only: alice's are listed, bob's are
        // not.
        assertTrue(notebooks.contains("nb-alice-recipes") && !notebooks.contains("nb-bob-work"), notebooks);

        // A visit while connected resets the record and redirects to the same action. The next
        // visit then starts a new handshake.
        TestHost.Response reset = host.get("alice", "/plugins/evernote/auth.action");
        assertEquals(302, reset.status());
        assertEquals(host.host.baseUrl() + "/plugins/evernote/auth.action", reset.header("Location"));
        TestHost.Response again = host.get("alice", "/plugins/evernote/auth.action");
        assertTrue(again.header("Location").contains("/OAuth.action?oauth_token="), again.header("Location"));
    }

    /** A callback without a verifier (the user refused at Evernote) ends in the error view. */
    @Test
    void refusedAuthorizationIsAnError() throws Exception {
        // deny=true makes the authorize page send the callback back without a verifier.
        TestHost.Response refused = Evernote.connect(host, "bob", "bob", true);
        assertTrue(refused.body().contains("id=\"auth-error\""), refused.body());
    }

    /** A rate-limited Evernote account ends the handshake in the rate-limit view with Evernote's wait. */
    @Test
    void rateLimitIsShown() throws Exception {
        // carol is rate-limited on the test server. 900 is its wait in seconds, shown unchanged.
        TestHost.Response limited = Evernote.connect(host, "carol", "carol", false);
        assertTrue(limited.body().contains("<span id=\"rate-limit-duration\">900</span>"), limited.body());
    }
}
