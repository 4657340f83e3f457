/*
 * Covers the in-place section editor: saving one edited section of a page, merging or refusing
 * edits made against an old version, and loading the editor form. A save posts every section as
 * CDATA-wrapped storage together with new content for the section named by sectionId. The action
 * replaces that section, joins all sections in order and stores a new page version. Each test
 * creates its own page, so version numbers are not shared between tests.
 */
package com.norvonex.confluence.extra.cipe;

import com.norvonex.confluence.extra.cipe.macro.CDataHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InPlaceEditActionTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(CDataHelper.class);
        host.space("admin", "ED");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static JsonNode page(long id) throws Exception {
        // Reads the page through the REST content API as admin, so the checks do not depend on the
        // editing user's permissions.
        return TestHost.check(host.get("admin", "/rest/api/content/" + id)).json();
    }

    private static TestHost.Response saveSection(long id, int originalVersion, String section1) throws Exception {
        return saveSection("alice", id, originalVersion, section1);
    }

    /**
     * Storage sections 0 to 2 always hold the page's first three parts, and only content replaces
     * section 1, so tests vary just that section and the base version.
     */
    private static TestHost.Response saveSection(String user, long id, int originalVersion, String section1) throws Exception {
        return host.post(user, "/plugins/cipe/inplaceedit.action", Map.of("pageId", String.valueOf(id),
                "original-page-version", String.valueOf(originalVersion), "sectionId", "1", "content", section1,
                "cipe-data-storage-0", CDataHelper.wrap("<p>intro</p>"),
                "cipe-data-storage-1", CDataHelper.wrap("<h1>One</h1><p>first</p>"),
                "cipe-data-storage-2", CDataHelper.wrap("<h1>Two</h1><p>second</p>"),
                "version-comment", "in place", "notify-watchers", "true"));
    }

    /** The edited section replaces its part, the sections are joined in order and saved as a new version; one who may not edit is refused. */
    @Test
    void savesEditedSectionAsNewVersion() throws Exception {
        long id = host.page("alice", "ED", "Sections", "<p>intro</p><h1>One</h1><p>first</p><h1>Two</h1><p>second</p>");
        // With editing restricted, the second user is refused with 403, while the page's creator
        // can still save.
        host.restrictEditing(id);
        assertEquals(403, saveSection("bob", id, 1, "<h1>One</h1><p>by bob</p>").status());
        assertEquals(1, page(id).path("version").path("number").asInt(), "nothing is saved when refused");
        // The editor's inline macro image has to come back in storage form as a structured macro,
        // as the asserted body shows.
        TestHost.Response saved = saveSection(id, 1, "<h1>One</h1><p>first, edited <img class=\"editor-inline-macro\" data-macro-name=\"toc\" data-macro-parameters=\"\" /></p>");
        assertEquals("{\"result\":\"success\"}", saved.body().trim());
        JsonNode page = page(id);
        assertEquals(2, page.path("version").path("number").asInt());
        assertEquals("in place", page.path("version").path("message").asText());
        assertEquals("<p>intro</p><h1>One</h1><p>first, edited <ac:structured-macro ac:name=\"toc\"></ac:structured-macro></p><h1>Two</h1><p>second</p>",
                page.path("body").path("storage").path("value").asText());
    }

    /** An edit of an outdated version merges with changes elsewhere, and answers the conflict where both changed. */
    @Test
    void staleEditMergesOrAnswersConflict() throws Exception {
        long id = host.page("alice", "ED", "Stale", "<p>intro</p><h1>One</h1><p>first</p><h1>Two</h1><p>second</p>");
        // The second user's edit creates version 2, so the saves below, based on version 1, are
        // stale.
        host.edit("bob", id, "<p>intro</p><h1>One</h1><p>first</p><h1>Two</h1><p>second by bob</p>");

        // Section 1 changed only in this edit and section 2 only in version 2, so the merge keeps
        // both changes and the save succeeds as version 3.
        assertEquals("{\"result\":\"success\"}", saveSection(id, 1, "<h1>One</h1><p>first by alice</p>").body().trim());
        assertEquals("<p>intro</p><h1>One</h1><p>first by alice</p><h1>Two</h1><p>second by bob</p>",
                page(id).path("body").path("storage").path("value").asText());

        // Section 1 has now changed both in version 3 and in this edit. The action answers
        // conflict with the latest version number 3, an HTML diff and content built from the
        // posted sections, and stores nothing.
        JsonNode conflict = saveSection(id, 1, "<h1>One</h1><p>first again</p>").json();
        assertEquals("conflict", conflict.path("result").asText());
        assertEquals(3, conflict.path("latestPageVersion").asInt());
        assertTrue(conflict.path("diff").asText().contains("diff-html-added\">again</span>"), conflict.toString());
        assertTrue(conflict.path("diff").asText().contains("You are editing an outdated version"), conflict.toString());
        assertTrue(conflict.path("content").asText().contains("<p>first again</p><h1>Two</h1><p>second</p>"), conflict.toString());
        assertEquals(3, page(id).path("version").path("number").asInt(), "nothing is saved on a conflict");
    }

    /** The editor is loaded for the latest version of a page the user may view. */
    @Test
    void loadsEditorForPage() throws Exception {
        long id = host.page("alice", "ED", "Load", "<p>text</p>");
        String form = TestHost.check(host.get("alice", "/plugins/cipe/inplaceload.action?pageId=" + id)).body();
        assertTrue(form.contains("name=\"pageId\" value=\"" + id + "\""), form);
        assertTrue(form.contains("name=\"original-page-version\" value=\"1\""), form);
        // data-page is true because the user watches the page; the creator is expected to be
        // watching it.
        assertTrue(form.contains("data-page=\"true\""), "alice watches the page she made: " + form);
        // Id 1 is expected to name no page here, so the load answers 404.
        assertEquals(404, host.get("alice", "/plugins/cipe/inplaceload.action?pageId=1").status());
    }
}
