/*
 * Starts one test host with the plugin for the whole class and creates a global status set with an
 * Open and a Done status that every test uses. The helpers read a page's storage or rendered view
 * over HTTP, and create or look up status macros inside the plugin. Each test makes its own page,
 * so the shared state is only the host, the plugin and these three ids.
 */
package com.norvonex.confluence.handy.macros;

import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CloudMigration;
import standin.Plugin;
import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The content event listener: copied pages get their own status macros and reminders, saving publishes drafts, labels move labelled statuses. */
class ContentEventsTest {
    static TestHost host;
    static Plugin plugin;
    static ConfluenceUser alice;
    /**
     * Filled once in start() and read by every test; each status macro the helper creates starts
     * in set with status open.
     */
    static int set, open, done;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(StatusMacroService.class);
        host.space("alice", "DS");
        plugin = host.host.plugin("com.norvonex.confluence.handy.macros");
        alice = host.host.users().getUserByName("alice");
        // Bean lookups always run through plugin.run or plugin.callUnchecked, here and in every
        // helper below.
        plugin.run(() -> {
            set = bean(StatusSetManager.class).createStatusSet("Progress", "global").getId();
            open = bean(StatusManager.class).createStatus(set, "Open", "#cccccc", "").getId();
            // The label test expects a labelled macro with prefix "st-" to land on this id after
            // the label "st-done" is added.
            done = bean(StatusManager.class).createStatus(set, "Done", "#14892c", "#ffffff").getId();
        });
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static <T> T bean(Class<T> type) {
        return plugin.getContext().getBean(type);
    }

    static String storage(long pageId) throws Exception {
        // The storage format of the page, in which macro ids appear as ac:parameter elements.
        return TestHost.check(host.get("alice", "/rest/api/content/" + pageId + "?expand=body.storage")).json().path("body").path("storage").path("value").asText();
    }

    static String view(long pageId) throws Exception {
        // The rendered page, whose data-macro-id, data-page-id and data-status-id attributes the
        // label test matches.
        return TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + pageId)).body();
    }

    static int statusMacro(long pageId, boolean labelled, String prefix, boolean draft) {
        return plugin.callUnchecked(() -> bean(StatusMacroService.class).createStatusMacroAndCache(set, open, false, pageId, labelled, prefix, draft).getId());
    }

    static StatusMacroDto found(int macroId, long pageId) {
        // orElseThrow fails the test when nothing is found; looking up an original macro id on a
        // copied page must resolve to the copy's own macro.
        return plugin.callUnchecked(() -> bean(StatusMacroService.class).getCachedStatusMacroOrFindWithMapping(macroId, pageId).orElseThrow());
    }

    /** A copied page gets its own reminder and status macros; a label on the copy moves its labelled status there only. */
    @Test
    void copiedPageAndLabel() throws Exception {
        long page = host.page("alice", "DS", "Original", "<p>new</p>");
        int labelled = statusMacro(page, true, "st-", false);
        int plain = statusMacro(page, false, "", false);
        // The reminder is posted between host.license() and setting the plugin's licence back to
        // null, so the rest of the test runs in the latter state.
        host.license();
        int reminder = Integer.parseInt(TestHost.check(host.post("alice", REST + "/reminder-macro", Map.of("contentId", page, "date", 4102444800000L,
                "type", 0, "desc", "Check"))).body());
        host.host.licences().set(plugin.getKey(), null);
        // Plain status macro, labelled status macro and reminder in that order; the original is
        // saved with this storage and the copy is created from the same storage, so the copy
        // starts with the original's ids.
        String storage = "<p>" + macro("status-handy", Map.of("id", "" + plain), null) + macro("status-handy", Map.of("id", "" + labelled), null)
                + macro("handy-reminder", Map.of("id", "" + reminder), null) + "</p>";
        host.edit("alice", page, storage);

        long copy = host.page("alice", "DS", "Copy", storage);
        String copied = storage(copy);
        // Pulls the reminder's id parameter out of the copy's storage; differing from the original
        // id shows the create listener gave the copy its own reminder.
        int copiedReminder = Integer.parseInt(copied.replaceAll("(?s).*handy-reminder\"><ac:parameter ac:name=\"id\">(\\d+)<.*", "$1"));
        assertNotEquals(reminder, copiedReminder, copied);
        assertEquals(copy, plugin.callUnchecked(() -> bean(ReminderMacroManager.class).getReminderMacroParams(copiedReminder).get().getPageId()));
        // Each original id, looked up on the copy, must give a distinct macro bound to the copy
        // and not marked as a draft.
        for (int macroId : new int[] {plain, labelled}) {
            StatusMacroDto own = found(macroId, copy);
            assertNotEquals(macroId, own.getId());
            assertEquals(List.of(copy, false), List.of(own.getConfluencePageId().get(), own.getDraftId().isPresent()));
        }

        // The label goes on the copy only, so the assertions after it check that the original page
        // keeps status open while the copy moves to done.
        TestHost.check(host.json("alice", "POST", "/rest/api/content/" + copy + "/label", List.of(Map.of("prefix", "global", "name", "st-done"))));
        assertEquals(done, found(labelled, copy).getStatusId());
        assertEquals(List.of(copy), host.search("alice", "status = \"Done\""));
        assertTrue(view(copy).contains("data-macro-id=\"" + labelled + "\" data-page-id=\"" + copy + "\" data-status-id=\"" + done + "\""), view(copy));
        assertTrue(view(page).contains("data-macro-id=\"" + labelled + "\" data-page-id=\"" + page + "\" data-status-id=\"" + open + "\""), view(page));
    }

    /** Saving a page publishes the draft status macros it holds: the draft mark goes and the change is recorded. */
    @Test
    void savingPublishesDrafts() throws Exception {
        long page = host.page("alice", "DS", "Drafts", "<p>new</p>");
        // Created as a draft, which the next line confirms before the save.
        int draft = statusMacro(page, false, "", true);
        assertTrue(found(draft, page).getDraftId().isPresent());

        // Saving through an edit fires the update event that publishes the draft.
        host.edit("alice", page, "<p>" + macro("status-handy", Map.of("id", "" + draft), null) + "</p>");
        assertFalse(found(draft, page).getDraftId().isPresent());
    }

    /** The migration maps pages and owners to their cloud ids and uploads the status data in labelled chunks, with statistics. */
    @Test
    void cloudMigration() throws Exception {
        long page = host.page("alice", "DS", "Migrated", "<p>new</p>");
        int macroId = statusMacro(page, false, "", false);
        // This macro points at a page id no page in the test has; the export is expected to give
        // it pageId -1.
        int orphan = statusMacro(424242L, false, "", false);
        plugin.run(() -> {
            // A personal and a space status set, whose exported names are checked in the
            // status-set chunk below.
            bean(StatusSetManager.class).createStatusSet("Mine", "user:" + alice.getKey().getStringValue());
            bean(StatusSetManager.class).createStatusSet("Team", "space:DS");
        });

        // The run is expected to produce exactly one transfer.
        JsonNode transfers = TestHost.check(host.post("admin", "/admin/migration/run", Map.of())).json();
        assertEquals(1, transfers.size());
        JsonNode uploads = transfers.get(0).path("uploads");
        // data_statistics is uploaded as a JSON string, so it is parsed a second time.
        JsonNode statistics = TestHost.JSON.readTree(uploads.path("data_statistics").asText());
        int sets = statistics.path("statusSets").asInt(), macros = statistics.path("macros").asInt();
        assertEquals(500, statistics.path("chunkSize").asInt());
        // Every table is expected in a single chunk named from 0 to its row count, for example
        // three status sets give "status-sets_0-3", in this order and ending with "chunks_4" for
        // the four tables.
        assertEquals(List.of("data_statistics", "status-sets_0-" + sets, "statuses_0-" + statistics.path("statuses").asInt(),
                "macro-maps_0-" + statistics.path("macroMaps").asInt(), "macros_0-" + macros, "chunks_4"), iterable(uploads.fieldNames()));

        String setChunk = uploads.path("status-sets_0-" + sets).asText();
        assertTrue(setChunk.contains("\"name\":\"Mine personal (cloud-alice)\"") && setChunk.contains("\"name\":\"Team space(DS)\""), setChunk);
        Map<Integer, Long> pageIds = new java.util.HashMap<>();
        TestHost.JSON.readTree(uploads.path("macros_0-" + macros).asText()).forEach(m -> pageIds.put(m.path("id").asInt(), m.path("pageId").asLong()));
        // A page that exists is exported under its id plus CLOUD_PAGE_OFFSET.
        assertEquals(page + CloudMigration.CLOUD_PAGE_OFFSET, pageIds.get(macroId));
        assertEquals(-1L, pageIds.get(orphan));
    }

    /**
     * Keeps iteration order, so the upload-name assertion also checks the order of the uploads.
     */
    static List<String> iterable(java.util.Iterator<String> names) {
        List<String> list = new java.util.ArrayList<>();
        names.forEachRemaining(list::add);
        return list;
    }
}
