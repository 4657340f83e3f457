/*
 * Checks how page views are rendered with the in-place editor. Without a licence the page is left
 * untouched. InPlaceProcessor splits storage into data-section macros and appends an editor macro,
 * and a per-user preference switches the edit item. The processor is built directly from the
 * host's XmlEventReaderFactory, so its output can be checked before it is stored as a page and
 * rendered.
 */
package com.norvonex.confluence.extra.cipe;

import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.norvonex.confluence.extra.cipe.transformer.InPlaceProcessor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PageViewTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(InPlaceProcessor.class);
        host.space("admin", "DOC");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** As users run it: without a CIPE licence the page is shown as it is, without sections or editor. */
    @Test
    void pageViewIsUnchangedWithoutLicence() throws Exception {
        long id = host.page("alice", "DOC", "Unlicensed", "<h1>One</h1><p>first</p><h2>Two</h2><p>second</p>");
        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + id)).body();
        assertTrue(html.contains("<h1>One</h1><p>first</p><h2>Two</h2><p>second</p>"), html);
        // Neither the editor macro nor the edit item may appear in the rendered page.
        assertFalse(html.contains("inplace-editor"), html);
        assertFalse(html.contains("cipe-edit-section"), "the edit item is hidden without a licence");
    }

    /**
     * Behind the licence check: the processor splits the storage at top-level headings into data-section
     * macros and appends the editor macro; viewing that storage renders both macros.
     */
    @Test
    void processedPageRendersSectionsAndEditor() throws Exception {
        // Calling the processor directly skips the licence check that the page view applies, so
        // the macros can be rendered without a licence.
        InPlaceProcessor processor = new InPlaceProcessor(host.host.service(XmlEventReaderFactory.class));
        // The level is 2, so a heading starts a section only at top level and only up to h2. The
        // h1 becomes section 1, while the h2 inside a div and the h3 stay inside their sections.
        String processed = processor.process("<p>intro <ac:structured-macro ac:name=\"toc\" /></p><h1>One</h1><p>first &amp; more</p><div><h2>inner</h2></div><h3>Three</h3>", 2);
        assertTrue(processed.contains("<h1 inplace-header-id=\"1\">One</h1>"), processed);
        assertTrue(processed.endsWith("<p><ac:macro ac:name=\"inplace-editor\" /></p>"), processed);
        assertFalse(processed.contains("inplace-header-id=\"2\""), "h2 inside a div and h3 past the level do not split");

        long id = host.page("alice", "DOC", "Processed", processed);
        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + id)).body();
        // Section 0 holds everything before the first splitting heading. It is emitted as a script
        // element holding CDATA, with the toc macro in its editor form.
        assertTrue(html.contains("<script type=\"text/x-cipe-section\" id=\"cipe-data-storage-0\" data-section-id=\"0\"><![CDATA[<p>intro <img class=\"editor-inline-macro\" data-macro-name=\"toc\" data-macro-parameters=\"\" /></p>]]></script>"), html);
        assertTrue(html.contains("id=\"cipe-data-storage-1\""), html);
        assertTrue(html.contains("data-page-id=\"" + id + "\" data-space-key=\"DOC\""), html);
    }

    /** The user's preference toggles, and the page shows it as the on or off item. */
    @Test
    void userPreferenceTogglesTheEditor() throws Exception {
        long id = host.page("bob", "DOC", "Toggle", "<p>text</p>");
        String view = "/pages/viewpage.action?pageId=" + id;
        // The editor is on by default, so the page offers the item that disables it.
        assertTrue(host.get("bob", view).body().contains("id=\"cipe-disable-editor\""));

        // The preference action flips the current setting and redirects back to the page it was
        // called for.
        TestHost.Response toggled = host.get("bob", "/plugins/cipe/inplaceuserpref.action?pageId=" + id);
        assertEquals(302, toggled.status());
        assertTrue(toggled.header("Location").endsWith(view), toggled.header("Location"));
        String html = host.get("bob", view).body();
        assertTrue(html.contains("id=\"cipe-enable-editor\"") && !html.contains("cipe-disable-editor"), html);
        // The toggle only changes the calling user's setting.
        assertTrue(host.get("alice", view).body().contains("id=\"cipe-disable-editor\""), "other users keep theirs");
    }
}
