/*
 * Checks the one custom content object the plugin makes to hold export snapshots, and the
 * scheduled job that prunes them. Snapshots are posted through the multi-page export endpoint and
 * then read directly from the holder's attachments, which are named by page id, an underscore and
 * the macro id. The checks cover the attachments' visibility, media type, replacement on repeated
 * saves and absence from search. The cleaner test then edits one page and deletes another before
 * running the job as an administrator.
 */
package com.norvonex.confluence.plugin.tablefilter;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.plugin.tablefilter.MacroTest.macro;
import static com.norvonex.confluence.plugin.tablefilter.MacroTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The custom content object the upgrade task makes, the export snapshots it holds, and the job that cleans them. */
class ExportStoreTest {
    static final String REST = "/rest/tablefilter/1.0/service/";
    /**
     * Module key of the holder's content type: the plugin key, a colon, then the module name.
     */
    static final String KEY_TYPE = MacroTest.KEY + ":tfac-content-type";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(LicenseManager.class);
        host.space("alice", "EX");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** At start the upgrade task made the one holder of export attachments. */
    static CustomContentEntityObject holder() {
        // reduce throws as soon as a second holder appears, and orElseThrow fails when there is
        // none, so this returns only when exactly one custom content object exists.
        return host.host.contents().all().stream().filter(c -> c instanceof CustomContentEntityObject)
                .map(c -> (CustomContentEntityObject) c).reduce((a, b) -> {
                    throw new AssertionError("one holder only");
                }).orElseThrow();
    }

    static void keep(long pageId, String macroId, String html) throws Exception {
        // The hash is always "7" here; these tests do not check it.
        TestHost.check(host.post("alice", REST + "export/multi-page", Map.of("pageId", String.valueOf(pageId), "id", macroId,
                "html", html, "hash", "7")));
    }

    /** The snapshots are hidden XML attachments of the holder, which no user may see and search does not find. */
    @Test
    void snapshotsAreHiddenAttachmentsOfTheHolder() throws Exception {
        CustomContentEntityObject holder = holder();
        assertEquals("TFaC_attachments", holder.getTitle());
        assertEquals(KEY_TYPE, holder.getPluginModuleKey());
        long id = host.page("alice", "EX", "Snap", macro("pivot-table", table("raw"), "id", "p1"));
        keep(id, "p1", "<table>first</table>");
        // A second save for the same page and macro must replace the content rather than add an
        // attachment, which the count of 1 below confirms.
        keep(id, "p1", "<table>second</table>");
        Attachment attachment = holder.getAttachmentNamed(id + "_p1");
        assertTrue(attachment.isHidden() && "application/xml".equals(attachment.getMediaType()), attachment.toString());
        assertEquals(1, holder.getAttachments().size());
        assertEquals("<table>second</table>", new String(host.host.contents().getAttachmentData(attachment)));
        // A plain user gets 403 for the attachment file and 404 for the holder itself.
        assertEquals(403, host.get("carol", attachment.getDownloadPath()).status());
        assertEquals(404, host.get("carol", "/rest/api/content/" + holder.getId()).status());
        // The query matches both titles, but only the page may come back, so the holder must stay
        // out of search.
        String search = "/rest/api/search?cql=" + java.net.URLEncoder.encode("title=\"TFaC_attachments\" OR title=\"Snap\"", "UTF-8");
        com.fasterxml.jackson.databind.JsonNode found = TestHost.check(host.get("admin", search)).json();
        assertEquals(1, found.path("size").asInt(), found.toString());
        assertEquals("Snap", found.path("results").path(0).path("title").asText());
    }

    /** The scheduled cleaner deletes the snapshots of macros gone from their page, and of pages gone. */
    @Test
    void scheduledCleanerDeletesUnusedSnapshots() throws Exception {
        // The page holds two macros; the edit below keeps only t1, so only c1's snapshot becomes
        // unused.
        long id = host.page("alice", "EX", "Clean", macro("table-filter", table("a"), "id", "t1") + macro("table-chart", table("b"), "id", "c1"));
        long gone = host.page("alice", "EX", "Gone", macro("table-filter", table("g"), "id", "g1"));
        keep(id, "t1", "<table>t</table>");
        keep(id, "c1", "<table>c</table>");
        keep(gone, "g1", "<table>g</table>");
        host.edit("alice", id, macro("table-filter", table("a"), "id", "t1"));
        // Deleting the whole page leaves g1's snapshot without a page.
        TestHost.check(host.delete("alice", "/rest/api/content/" + gone));

        // Running the job is for administrators only; a normal user gets 403.
        assertEquals(403, host.get("alice", "/admin/scheduledjobs/run?key=exportCleanerJob").status());
        TestHost.check(host.get("admin", "/admin/scheduledjobs/run?key=exportCleanerJob"));
        CustomContentEntityObject holder = holder();
        assertTrue(holder.getAttachmentNamed(id + "_t1") != null, "kept while the macro is on the page");
        assertEquals(null, holder.getAttachmentNamed(id + "_c1"));
        assertEquals(null, holder.getAttachmentNamed(gone + "_g1"));
        // The kept snapshot still feeds the page's Word export after the clean.
        assertTrue(TestHost.check(host.get("bob", "/exportword?pageId=" + id)).body().contains("<table>t</table>"));
    }

}
