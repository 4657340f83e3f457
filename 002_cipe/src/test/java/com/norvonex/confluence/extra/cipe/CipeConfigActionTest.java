/*
 * Checks the administrator configuration actions of the in-place editor plugin. The form lists the
 * spaces, and a save sets the per-space state, the new-space default and the heading level, while
 * an upload with a bad licence key is refused with a field error. Every action answers 403 to a
 * user who is not an administrator.
 */
package com.norvonex.confluence.extra.cipe;

import com.norvonex.confluence.extra.cipe.action.CipeConfigAction;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CipeConfigActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(CipeConfigAction.class);
        // Two spaces give the form two rows, so the test can check that states are mapped to the
        // right space.
        host.space("admin", "ONE");
        host.space("admin", "TWO");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The administrator turns spaces on and off, the new-space default and the heading level; others are refused. */
    @Test
    void administratorSavesConfiguration() throws Exception {
        String form = TestHost.check(host.get("admin", "/admin/plugins/cipe/config.action")).body();
        assertTrue(form.contains("No active license found"), form);
        assertTrue(form.contains("value=\"ONE\"") && form.contains("value=\"TWO\""), form);

        // Fields pair by index: spaceHiddenKey_n names the space, and spaceCheckBox_n turns it on
        // when present. Row 1, TWO, is enabled, and row 2, ONE, which has no checkbox, is
        // disabled. No new-space field is sent, so that default is saved as disabled, and
        // minPageDivideHeader 3 is shown as h1-h3.
        TestHost.Response saved = host.post("admin", "/admin/plugins/cipe/saveconfig.action", Map.of(
                "spaceCheckBox_1", "on", "spaceHiddenKey_1", "TWO", "spaceHiddenKey_2", "ONE", "minPageDivideHeader", "3"));
        assertEquals(302, saved.status());
        String view = TestHost.check(host.get("admin", "/admin/plugins/cipe/viewconfig.action")).body();
        assertTrue(view.contains("(ONE)</td><td class=\"state\">disable"), view);
        assertTrue(view.contains("(TWO)</td><td class=\"state\">enable"), view);
        assertTrue(view.contains("<span id=\"new-space\">disable</span>"), view);
        assertTrue(view.contains("h1-h3"), view);

        assertEquals(403, host.get("alice", "/admin/plugins/cipe/config.action").status());
        assertEquals(403, host.post("alice", "/admin/plugins/cipe/saveconfig.action", Map.of("minPageDivideHeader", "1")).status());
    }

    /** A key that does not validate is refused with the error shown, and no licence is stored. */
    @Test
    void invalidLicenceKeyIsRefused() throws Exception {
        // The key does not validate, so the page shows the install error and the field message,
        // and still reports no active licence.
        String page = TestHost.check(host.post("admin", "/admin/plugins/cipe/license.action",
                Map.of("licenseKey", "bm59LSRhrQhfNF6sYG=="))).body();
        assertTrue(page.contains("Error installing license!"), page);
        assertTrue(page.contains("data-field=\"licenseKey\">The licence key was not accepted."), page);
        assertTrue(page.contains("id=\"no-license\"") && page.contains("<span id=\"license-active\">false</span>"), page);
        assertEquals(403, host.post("alice", "/admin/plugins/cipe/license.action", Map.of("licenseKey", "x")).status());
    }
}
