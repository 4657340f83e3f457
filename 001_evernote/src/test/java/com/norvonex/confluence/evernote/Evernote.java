package com.norvonex.confluence.evernote;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The OAuth steps a user takes to connect an Evernote account, on the Evernote stand-in. */
final class Evernote {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Evernote() {
    }

    /**
     * Starts the connection as the Confluence user, logs in at Evernote's authorize page as the Evernote user
     * (refusing when deny), and answers the callback the browser is sent back to.
     */
    static TestHost.Response connect(TestHost host, String user, String evernoteUser, boolean deny) throws Exception {
        TestHost.Response start = host.get(user, "/plugins/evernote/auth.action");
        assertEquals(302, start.status(), start.body());
        // user and deny are query parameters that the test authorize page reads in place of a
        // login form.
        String authorize = start.header("Location") + "&user=" + evernoteUser + (deny ? "&deny=true" : "");
        HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString());
        // The default HttpClient does not follow redirects, so the redirect to the callback can be
        // read here.
        assertEquals(302, page.statusCode(), page.body());
        URI callback = URI.create(page.headers().firstValue("Location").orElseThrow());
        // Only the path and raw query are sent to the host, so the host's own base URL is used.
        // The oauth_token and verifier keep their encoding.
        return host.get(user, callback.getRawPath() + "?" + callback.getRawQuery());
    }
}
