/*
 * Checks the Talk licence pages as an administrator and as an ordinary user, against a host
 * started for the class with no space and no licence installed. The edit page shows the
 * missing-licence state and a form, the view page shows only an edit link, and a key that does not
 * validate is refused. Non-administrators get 403 on both the page and the licence post.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.action.TalkConfigAction;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TalkConfigActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // No licence is installed here, so the pages start in their no-licence state.
        host = TestHost.start(TalkConfigAction.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The administrator views and edits the licence page; a key that does not validate is refused; others may not. */
    @Test
    void licencePage() throws Exception {
        String edit = TestHost.check(host.get("admin", "/admin/plugins/talk/config.action")).body();
        assertTrue(edit.contains("<div class=\"action-error\">No valid Talk licence is installed.</div>"), edit);
        assertTrue(edit.contains("<p id=\"no-license\">") && edit.contains("<span id=\"license-active\">false</span>"), edit);
        assertTrue(edit.contains("<span id=\"server-id\">STAN-DIN0-HOST-0001</span>"), edit);
        assertTrue(edit.contains("<form method=\"post\" action=\"/admin/plugins/talk/license.action\">"), edit);

        String view = TestHost.check(host.get("admin", "/admin/plugins/talk/viewconfig.action")).body();
        assertFalse(view.contains("<form"), view);
        assertTrue(view.contains("<a id=\"edit-license\" href=\"/admin/plugins/talk/config.action\">"), view);

        // A key that does not validate returns the error and the view without a form.
        String refused = TestHost.check(host.post("admin", "/admin/plugins/talk/license.action",
                Map.of("licenseKey", "bm59LSRhrQhfNF6sYG=="))).body();
        assertTrue(refused.contains("<div class=\"action-error\">The licence key was not accepted.</div>"), refused);
        assertTrue(refused.contains("<p id=\"no-license\">") && !refused.contains("<form"), refused);

        // Alice is no administrator, so both the page and the licence post are refused.
        assertEquals(403, host.get("alice", "/admin/plugins/talk/config.action").status());
        assertEquals(403, host.post("alice", "/admin/plugins/talk/license.action", Map.of("licenseKey", "x")).status());
    }
}
