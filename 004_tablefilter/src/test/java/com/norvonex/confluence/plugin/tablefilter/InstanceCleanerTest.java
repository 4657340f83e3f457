/*
 * Builds 55 pages, each holding one plugin macro around a table beside a non-plugin macro, plus
 * one plain page. An administrator then starts the instance clean with a backup. The test polls
 * the progress endpoint until it answers empty and the last page is clean. It then checks that
 * each page body equals its original with the plugin macro replaced by its table.
 */
package com.norvonex.confluence.plugin.tablefilter;

import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.plugin.tablefilter.MacroTest.macro;
import static com.norvonex.confluence.plugin.tablefilter.MacroTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An administrator removes the plugin's macros from every page, keeping their bodies, after a backup. */
class InstanceCleanerTest {
    static final String CLEAN = "/rest/tablefilter/1.0/service/clean-confluence";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(LicenseManager.class);
        host.space("alice", "CL");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String storage(long pageId) throws Exception {
        return TestHost.check(host.get("admin", "/rest/api/content/" + pageId)).json().path("body").path("storage").path("value").asText();
    }

    @Test
    void removesThePluginMacrosKeepingTheirBodies() throws Exception {
        // A non-plugin macro with a body, which the clean must leave as it is.
        String other = "<ac:structured-macro ac:name=\"info\"><ac:rich-text-body><p>note</p></ac:rich-text-body></ac:structured-macro>";
        long[] pages = new long[55];
        for (int i = 0; i < pages.length; i++) {
            // Even indexes get table-filter and odd ones table-excerpt, so both macro names must
            // be removed.
            pages[i] = host.page("alice", "CL", "Page " + i, "<p>top</p>" + macro(i % 2 == 0 ? "table-filter" : "table-excerpt",
                    table("cell " + i), "id", "m" + i) + other);
        }
        long plain = host.page("alice", "CL", "Plain", "<p>plain</p>");

        // A non-administrator's start is refused with 403 before anything runs.
        assertEquals(403, host.post("alice", CLEAN, Map.of("backup", "false")).status());
        // With backup true, the response body is the path of a zip file on the host's disk; the
        // finally block deletes it after the check.
        String backup = TestHost.check(host.post("admin", CLEAN, Map.of("backup", "true"))).body();
        try (ZipFile zip = new ZipFile(backup)) {
            // The last page's cell text in entities.xml shows the backup includes every page made
            // before the clean.
            assertTrue(new String(zip.getInputStream(zip.getEntry("entities.xml")).readAllBytes()).contains("cell 54"));
        } finally {
            Files.deleteIfExists(Path.of(backup));
        }
        // At most 100 polls, 100 ms apart (about ten seconds). The loop ends early once progress
        // is empty and the last page no longer contains "table-".
        for (int i = 0; i < 100; i++) {
            String progress = TestHost.check(host.get("admin", CLEAN)).body();
            if (progress.isEmpty() && !storage(pages[pages.length - 1]).contains("table-")) {
                break;
            }
            // While the clean runs, the body is JSON with an integer progress; otherwise it is
            // empty.
            assertTrue(progress.isEmpty() || progress.matches("\\{\"progress\":\\d+}"), progress);
            Thread.sleep(100);
        }
        assertEquals(403, host.get("bob", CLEAN).status());
        assertEquals("", TestHost.check(host.get("admin", CLEAN)).body(), "idle when done");
        for (int i = 0; i < pages.length; i++) {
            // Only the plugin macro is gone; the leading paragraph and the other macro stay in
            // place.
            assertEquals("<p>top</p>" + table("cell " + i) + other, storage(pages[i]));
        }
        assertEquals("<p>plain</p>", storage(plain));
    }
}
