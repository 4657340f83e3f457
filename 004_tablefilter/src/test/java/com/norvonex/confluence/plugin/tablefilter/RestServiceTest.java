/*
 * Calls the plugin's REST service as the page scripts do, then checks the effect through views,
 * exports and stored page bodies. It covers captured tables in Word and PDF exports, saving macro
 * parameters into storage, the licence and analytics answers and feature discovery. It also covers
 * insert-macro permissions and wrapping a table or macro in a new macro. Several checks compare an
 * editor with a user whose edit right restrictEditing has removed.
 */
package com.norvonex.confluence.plugin.tablefilter;

import com.norvonex.confluence.plugin.tablefilter.ao.service.SettingsService;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.plugin.tablefilter.MacroTest.KEY;
import static com.norvonex.confluence.plugin.tablefilter.MacroTest.macro;
import static com.norvonex.confluence.plugin.tablefilter.MacroTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The REST service the page scripts call, and the web items its settings show. */
class RestServiceTest {
    static final String REST = "/rest/tablefilter/1.0/service/";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(LicenseManager.class);
        host.space("alice", "RS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String storage(long pageId) throws Exception {
        return TestHost.check(host.get("admin", "/rest/api/content/" + pageId)).json().path("body").path("storage").path("value").asText();
    }

    static String view(String user, long pageId) throws Exception {
        return TestHost.check(host.get(user, "/pages/viewpage.action?pageId=" + pageId)).body();
    }

    /** Captured tables replace the macro's tables in the Word export (once), kept ones in the PDF export until deleted. */
    @Test
    void exportCaptureIsReadBackInPdfAndWordExports() throws Exception {
        long id = host.page("alice", "RS", "Export", macro("table-filter", table("raw"), "id", "tf1"));
        String captured = "<table><tr><td>captured</td></tr></table>";
        // The export endpoint takes parallel pageIds, ids and htmls values; here one of each.
        TestHost.check(host.post("bob", REST + "export", Map.of("pageIds", String.valueOf(id), "ids", "tf1", "htmls", captured)));
        String word = TestHost.check(host.get("bob", "/exportword?pageId=" + id)).body();
        // The captured HTML, inside a tablefilter-export div carrying the page id, replaces the
        // macro's raw table.
        assertTrue(word.contains("<div class=\"tablefilter-export\" data-page-id=\"" + id + "\">\n" + captured) && !word.contains("raw"), word);
        // The capture is used up by the first Word export, so the second falls back to the raw
        // table.
        assertTrue(TestHost.check(host.get("bob", "/exportword?pageId=" + id)).body().contains("<td>raw</td>"), "read once, for bob only");

        TestHost.check(host.post("bob", REST + "export/multi-page", Map.of("pageId", String.valueOf(id), "id", "tf1",
                "html", "<table><tr><td>kept</td></tr></table>", "hash", "42")));
        // Reading twice, as a third user, shows that the PDF export neither uses up the snapshot
        // nor ties it to the user who saved it.
        for (int i = 0; i < 2; i++) {
            assertTrue(TestHost.check(host.get("carol", "/spaces/flyingpdf/pdfpageexport.action?pageId=" + id)).body().contains("<td>kept</td>"));
        }
        host.license();
        // With a licence, the view carries the stored hash as a data attribute.
        assertTrue(view("carol", id).contains("data-export-hash=\"42\""));
        host.restrictEditing(id);
        // After editing is restricted, this user's delete leaves the snapshot in place.
        TestHost.check(host.form("bob", "DELETE", REST + "export/multi-page", Map.of("pageId", String.valueOf(id), "id", "tf1")));
        assertTrue(TestHost.check(host.get("carol", "/spaces/flyingpdf/pdfpageexport.action?pageId=" + id)).body().contains("kept"),
                "only those who may edit delete");
        TestHost.check(host.form("alice", "DELETE", REST + "export/multi-page", Map.of("pageId", String.valueOf(id), "id", "tf1")));
        // After the author's delete, the PDF export falls back to the raw table.
        assertTrue(TestHost.check(host.get("carol", "/spaces/flyingpdf/pdfpageexport.action?pageId=" + id)).body().contains("<td>raw</td>"));

        long twin = host.page("alice", "RS", "Twin tables", macro("table-filter", table("raw") + table("raw"), "id", "tf2"));
        TestHost.check(host.post("bob", REST + "export", Map.of("pageIds", String.valueOf(twin), "ids", "tf2",
                "htmls", "<table><tr><td>first</td></tr></table><table-filter-splitter><table><tr><td>second</td></tr></table>")));
        String both = TestHost.check(host.get("bob", "/exportword?pageId=" + twin)).body();
        assertTrue(both.contains("<td>first</td>") && both.contains("<td>second</td>") && !both.contains("raw"), both);
    }

    /** The macro parameters the page scripts save go into the page, for those who may edit it. */
    @Test
    void saveRequestsWriteTheMacroParameters() throws Exception {
        long id = host.page("alice", "RS", "Save", macro("table-filter", table("a"), "id", "tf1")
                + macro("pivot-table", table("b"), "id", "pv1") + macro("table-chart", table("c"), "id", "ch1"));
        // Request names differ from stored names: defaults becomes default, globalfilter becomes
        // globalFilter, showRawData becomes showrawdata, height becomes tfc-height, is3D becomes
        // is3d, and dateformat becomes datepattern. The checks below rely on this mapping.
        TestHost.check(host.post("bob", REST + "save-tf", Map.of("pageId", String.valueOf(id), "id", "tf1", "column", "Name",
                "defaults", "x", "globalfilter", "true")));
        TestHost.check(host.post("bob", REST + "save-pivot", Map.of("pageId", String.valueOf(id), "id", "pv1", "type", "Sum",
                "showRawData", "true")));
        TestHost.check(host.post("bob", REST + "save-chart", Map.of("pageId", String.valueOf(id), "id", "ch1", "type", "Bar",
                "height", "300", "is3D", "true")));
        TestHost.check(host.post("bob", REST + "save-chart/dateformat", Map.of("pageId", String.valueOf(id), "id", "ch1",
                "dateformat", "dd.MM.yyyy")));
        String saved = storage(id);
        assertTrue(saved.contains("<ac:parameter ac:name=\"column\">Name</ac:parameter>")
                && saved.contains("<ac:parameter ac:name=\"default\">x</ac:parameter>")
                && saved.contains("<ac:parameter ac:name=\"globalFilter\">true</ac:parameter>"), saved);
        assertTrue(saved.contains("<ac:parameter ac:name=\"type\">Sum</ac:parameter>")
                && saved.contains("<ac:parameter ac:name=\"showrawdata\">true</ac:parameter>"), saved);
        assertTrue(saved.contains("<ac:parameter ac:name=\"tfc-height\">300</ac:parameter>")
                && saved.contains("<ac:parameter ac:name=\"is3d\">true</ac:parameter>")
                && saved.contains("<ac:parameter ac:name=\"datepattern\">dd.MM.yyyy</ac:parameter>"), saved);
        // Saving parameters leaves the macro body as it was.
        assertTrue(saved.contains("<td>a</td>"), saved);

        host.restrictEditing(id);
        // Once editing is restricted, the save is refused with 403 and storage stays unchanged.
        assertEquals(403, host.post("bob", REST + "save-tf", Map.of("pageId", String.valueOf(id), "id", "tf1", "column", "Other")).status());
        assertEquals(saved, storage(id));
    }

    /** The analytics answer (administrators only) and the licence the scripts read. */
    @Test
    void analyticsAnswerLicenceAndFeatureDiscovery() throws Exception {
        host.host.licences().set(KEY, null);
        long id = host.page("alice", "RS", "Analytics", "<p>x</p>");
        // The licence endpoint answers without a login, as the text "false" or "true".
        assertEquals("false", TestHost.check(host.get(null, REST + "license")).body());
        // Without a licence, no analytics element appears on the page.
        assertFalse(view("alice", id).contains("tablefilter-analytics"), "no dialog without a bought licence");
        host.license();
        assertEquals("true", TestHost.check(host.get(null, REST + "license")).body());
        assertTrue(view("alice", id).contains("id=\"tablefilter-analytics-dialog\""));

        // Changing the analytics setting is for administrators only.
        assertEquals(403, host.post("alice", REST + "settings-g-a/enable", Map.of("enable", "true")).status());
        TestHost.check(host.post("admin", REST + "settings-g-a/enable", Map.of("enable", "true")));
        String page = view("alice", id);
        // Once it is enabled, the page carries the analytics element and no longer shows the
        // dialog.
        assertTrue(page.contains("id=\"tablefilter-analytics\"") && !page.contains("tablefilter-analytics-dialog"), page);
        TestHost.check(host.post("admin", REST + "settings-g-a/enable", Map.of("enable", "false")));
        // Disabling it removes both the element and the dialog.
        assertFalse(view("alice", id).contains("tablefilter-analytics"));

        // fd records a row for the caller whose key is the feature-discovery prefix plus the user
        // name.
        TestHost.check(host.post("bob", REST + "fd", Map.of()));
        // The settings bean is taken from the first plugin's context to read the stored row
        // directly.
        SettingsService settings = host.host.plugins().get(0).getContext().getBean(SettingsService.class);
        assertEquals(1, settings.find("feature-discovery-bob").size());
        // An unknown resource key yields an empty body.
        assertEquals("", TestHost.check(host.get(null, REST + "load-resource?key=" + KEY + ":none")).body());
    }

    /** Who may insert macros from the page view. */
    @Test
    void insertMacroPermissionsDecideTheInsertItem() throws Exception {
        long id = host.page("alice", "RS", "Permissions", "<p>x</p>");
        String item = "id=\"tablefilter-insert-macro\"";
        String add = REST + "insert-macro-permission/add";
        String remove = REST + "insert-macro-permission/remove";
        // A type 2 entry added by a user hides the insert item from that user only, whatever key
        // is sent; removing it brings the item back.
        TestHost.check(host.post("bob", add, Map.of("type", "2", "key", "ignored")));
        assertFalse(view("bob", id).contains(item));
        assertTrue(view("alice", id).contains(item));
        TestHost.check(host.post("bob", remove, Map.of("type", "2")));
        assertTrue(view("bob", id).contains(item));

        // Adding a type 3 entry is refused with 403 for a non-administrator.
        assertEquals(403, host.post("bob", add, Map.of("type", "3", "key", "confluence-administrators")).status());
        TestHost.check(host.post("admin", add, Map.of("type", "3", "key", "confluence-administrators")));
        TestHost.check(host.post("admin", add, Map.of("type", "4", "key", "key-carol")));
        // With a type 3 entry for the administrators group and a type 4 entry for a user key, the
        // administrator and that user see the item while others do not.
        assertTrue(view("admin", id).contains(item) && view("carol", id).contains(item) && !view("bob", id).contains(item));
        // A type 0 entry with an empty key hides the item even from the administrator.
        TestHost.check(host.post("admin", add, Map.of("type", "0", "key", "")));
        assertFalse(view("admin", id).contains(item));
        TestHost.check(host.post("admin", remove, Map.of("type", "0", "key", "")));
        TestHost.check(host.post("admin", remove, Map.of("type", "3", "key", "confluence-administrators")));
        TestHost.check(host.post("admin", remove, Map.of("type", "4", "key", "key-carol")));
        // After every entry is removed, the item shows again.
        assertTrue(view("bob", id).contains(item));
    }

    /** A macro is wrapped around the chosen table or macro and saved as a new version, for those who may edit. */
    @Test
    void insertWrapsATableOrMacroInANewVersion() throws Exception {
        long id = host.page("alice", "RS", "Insert", "<p>x</p>" + table("one") + table("two")
                + macro("table-excerpt", table("three"), "name", "e"));
        // The number is zero-based, so number 1 wraps the second table.
        TestHost.check(host.post("bob", REST + "insert", Map.of("pageId", String.valueOf(id), "pageVersion", "1",
                "macroName", "table-filter", "containerType", "table", "number", "1")));
        // With container type other, the chosen macro's body is wrapped: the pivot goes inside the
        // excerpt, around its table.
        TestHost.check(host.post("bob", REST + "insert", Map.of("pageId", String.valueOf(id), "pageVersion", "1",
                "macroName", "pivot-table", "containerType", "other", "container", "table-excerpt", "number", "0", "tableNumber", "-1")));
        String saved = storage(id);
        // The first table stays untouched. The second is wrapped in table-filter with an id of
        // digits, an underscore and possibly negative digits. The pivot sits inside the excerpt
        // and gets showrawdata true.
        assertTrue(saved.matches("<p>x</p><table>.*one.*</table><ac:structured-macro ac:name=\"table-filter\">"
                + "<ac:parameter ac:name=\"id\">\\d+_-?\\d+</ac:parameter><ac:rich-text-body><table>.*two.*</table></ac:rich-text-body>"
                + "</ac:structured-macro><ac:structured-macro ac:name=\"table-excerpt\">.*<ac:rich-text-body>"
                + "<ac:structured-macro ac:name=\"pivot-table\"><ac:parameter ac:name=\"id\">[^<]+</ac:parameter>"
                + "<ac:parameter ac:name=\"showrawdata\">true</ac:parameter><ac:rich-text-body><table>.*three.*</table>"
                + "</ac:rich-text-body></ac:structured-macro></ac:rich-text-body></ac:structured-macro>"), saved);
        com.fasterxml.jackson.databind.JsonNode page = TestHost.check(host.get("admin", "/rest/api/content/" + id)).json();
        // Each insert saved a new version, 1 to 3, although both requests sent pageVersion 1.
        assertEquals(3, page.path("version").path("number").asInt());
        // The version message names the macro of the last insert.
        assertEquals("Inserted the Pivot Table macro", page.path("version").path("message").asText());

        host.restrictEditing(id);
        // Once editing is restricted, an insert by a non-editor is refused with 403.
        assertEquals(403, host.post("bob", REST + "insert", Map.of("pageId", String.valueOf(id), "pageVersion", "3",
                "macroName", "table-chart", "containerType", "table", "number", "0")).status());
    }
}
