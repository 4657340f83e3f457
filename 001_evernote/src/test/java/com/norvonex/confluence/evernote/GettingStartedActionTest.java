/*
 * Checks that the getting-started action answers with a redirect to a fixed documentation address.
 */
package com.norvonex.confluence.evernote;

import com.norvonex.confluence.evernote.actions.GettingStartedAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GettingStartedActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // One host serves every test in the class; it is started from the action class before all
        // tests and closed after them.
        host = TestHost.start(GettingStartedAction.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The getting-started link sends the user to the vendor's documentation. */
    @Test
    void redirectsToDocumentation() throws Exception {
        TestHost.Response response = host.get("bob", "/plugins/evernote/getting-started.action");
        // The whole Location is compared, query included, so any change to the target address or
        // its parameter fails this test.
        assertEquals(302, response.status());
        assertEquals("https://docs.vendor.example/display/public/Evernote/Getting+Started?from=UPM_Getting_Started",
                response.header("Location"));
    }
}
