/*
 * Starts a host with the status macro plugin and one space, then checks that page search finds
 * pages by the status their macros show, both the built-in status macro's title and the plugin's
 * own status macro. A status set with two statuses and a status macro are created through the
 * plugin's beans, and the page is then edited to embed that macro by its id, so search finds it as
 * In Progress. Changing the macro's status and queuing the page in the reindexation cache leaves
 * search results unchanged until the scheduled reindex job is run, and that run also empties the
 * cache.
 */
package com.norvonex.confluence.handy.macros;

import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.cache.PageReindexationCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Plugin;
import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Pages are found by the status their macros show; the reindex job indexes pages whose status changed. */
class SearchTest {
    static TestHost host;
    static Plugin plugin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(StatusMacroService.class);
        host.space("alice", "DS");
        plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Fetches a bean from the plugin's own context; plugin is assigned in start, so a call before
     * start would fail on a null.
     */
    static <T> T bean(Class<T> type) {
        return plugin.getContext().getBean(type);
    }

    @Test
    void statusSearchAndReindexJob() throws Exception {
        long tracked = host.page("alice", "DS", "Tracked", "<p>new</p>");
        long builtIn = host.page("alice", "DS", "Built-in", "<p>" + macro("status", Map.of("title", "Blocked"), null) + "</p>");
        // The set, statuses and macro are created inside the callable given to
        // plugin.callUnchecked; its array carries the new macro id at index 0 and the Done status
        // id at index 1 for the status change below.
        int[] ids = plugin.callUnchecked(() -> {
            int set = bean(StatusSetManager.class).createStatusSet("Progress", "global").getId();
            int inProgress = bean(StatusManager.class).createStatus(set, "In Progress", "#cccccc", "").getId();
            int done = bean(StatusManager.class).createStatus(set, "Done", "#14892c", "#ffffff").getId();
            return new int[] {bean(StatusMacroService.class).createStatusMacroAndCache(set, inProgress, false, tracked, false, "", false).getId(), done};
        });
        // The page starts as plain text and is edited only after the macro row exists, because the
        // macro is embedded by its id.
        host.edit("alice", tracked, "<p>" + macro("status-handy", Map.of("id", "" + ids[0]), null) + "</p>");

        assertEquals(List.of(tracked), host.search("alice", "status = \"In Progress\""));
        // The ~ operator matches part of the name regardless of case, so "progress" finds "In
        // Progress".
        assertEquals(List.of(tracked), host.search("alice", "status ~ \"progress\""));
        // The built-in macro's title Blocked is searchable as well; IN finds it even though no
        // page shows Done yet.
        assertEquals(List.of(builtIn), host.search("alice", "status IN (\"Blocked\", \"Done\")"));
        assertEquals(List.of(), host.search("alice", "status = \"Done\""));

        plugin.run(() -> {
            bean(StatusMacroService.class).changeStatusIdForStatusMacroAndRefreshCache(ids[0], ids[1], tracked, host.host.users().getUserByName("alice"));
            bean(PageReindexationCacheManager.class).add(tracked);
        });
        // Right after the change and the queuing, search still does not return the new status.
        assertEquals(List.of(), host.search("alice", "status = \"Done\""));
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=handy-page-reindex-job"));
        assertEquals(List.of(tracked), host.search("alice", "status = \"Done\""));
        assertEquals(List.of(), host.search("alice", "status = \"In Progress\""));
        // Copied into an ArrayList so that equals compares it with List.of; after the job runs,
        // the cache holds no page.
        assertEquals(List.of(), new ArrayList<>(bean(PageReindexationCacheManager.class).get()));
    }
}
