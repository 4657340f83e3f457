/*
 * Starts a test host with one space and a page carrying a small CSV attachment, then renders new
 * pages holding the csv-table macro as another user and inspects the HTML. The tests cover the
 * refusal without a licence, rendering from an attachment in three formats together with its error
 * views, and reading from a URL on the same host using credentials encrypted by the plugin's REST
 * endpoint.
 */
package com.norvonex.confluence.plugin.tablefilter;

import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.plugin.tablefilter.MacroTest.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The CSV table macro, and the credentials it sends, encrypted by REST. */
class CsvTableTest {
    /**
     * Shared by all tests: start runs once before them and stop closes the host after them.
     */
    static TestHost host;
    /**
     * Id of the page holding fruit.csv; the URL test builds the attachment's download path from
     * it.
     */
    static long dataPage;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(LicenseManager.class);
        host.space("alice", "CSV");
        dataPage = host.page("alice", "CSV", "Data", "<p>data</p>");
        // The note cells hold markdown marks and an ampersand, so the format tests can tell raw
        // text from wiki and markdown rendering and can check escaping.
        host.attach("alice", dataPage, "fruit.csv", "text/csv", "Name,Note\nApples,**ripe** & red\nPears,_green_\n");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String view(String storage) throws Exception {
        // nanoTime keeps each title unique in the space, because every call creates a new page.
        long id = host.page("alice", "CSV", "Page " + System.nanoTime(), storage);
        return TestHost.check(host.get("bob", "/pages/viewpage.action?pageId=" + id)).body();
    }

    static String encode(String path, Map<String, String> form) throws Exception {
        // No user is given, so the encode endpoint is called without a login.
        return TestHost.check(host.post(null, "/rest/tablefilter/1.0/csv/encode/" + path, form)).body();
    }

    /** As users run it: without a licence the macro shows the refusal. */
    @Test
    void withoutLicenceShowsTheRefusal() throws Exception {
        // Clears the plugin's licence. The other tests call license() first, so this state does
        // not carry over into them.
        host.host.licences().set(MacroTest.KEY, null);
        // The attachment reference is page title, caret, file name; the next test also uses a
        // "SPACE:" prefix, and both forms resolve.
        String page = view(macro("csv-table", null, "source", "attachment", "attachment", "Data^fruit.csv"));
        assertTrue(page.contains("has no valid licence") && !page.contains("Apples"), page);
    }

    /** From an attachment, in HTML, wiki and markdown form; a missing attachment shows the error view. */
    @Test
    void rendersTheAttachedCsv() throws Exception {
        host.license();
        String page = view(macro("csv-table", null, "source", "attachment", "attachment", "CSV:Data^fruit.csv"));
        // The default format leaves markdown marks as plain text and escapes the ampersand as
        // &amp;.
        assertTrue(page.contains("<thead><tr><th>Name</th><th>Note</th></tr></thead><tbody><tr><td>Apples</td><td>**ripe** &amp; red</td></tr>"
                + "<tr><td>Pears</td><td>_green_</td></tr></tbody>"), page);
        page = view(macro("csv-table", null, "source", "attachment", "attachment", "Data^fruit.csv", "format", "wiki"));
        // Wiki format wraps each cell in a paragraph.
        assertTrue(page.contains("<td><p>**ripe** &amp; red</p></td>"), page);
        page = view(macro("csv-table", null, "source", "attachment", "attachment", "Data^fruit.csv", "format", "markdown"));
        assertTrue(page.contains("<strong>ripe</strong>") && page.contains("<em>green</em>"), page);
        // A missing file and a missing parameter give different data-cause values.
        page = view(macro("csv-table", null, "source", "attachment", "attachment", "Data^missing.csv"));
        assertTrue(page.contains("data-cause=\"attachment-missing\""), page);
        page = view(macro("csv-table", null, "source", "attachment"));
        assertTrue(page.contains("data-cause=\"select-attachment\""), page);
    }

    /** From a URL on this host: refused without credentials, read with the credentials the REST calls encrypted or a login and password. */
    @Test
    void readsTheCsvFromAUrlWithEncryptedCredentials() throws Exception {
        host.license();
        String url = host.host.baseUrl() + "/download/attachments/" + dataPage + "/fruit.csv";
        String page = view(macro("csv-table", null, "source", "url", "url", url));
        // The download needs a login, so a fetch without credentials gets 403 and the macro shows
        // the connection error with that status.
        assertTrue(page.contains("data-cause=\"connection\"") && page.contains("Status code: 403"), page);

        String auth = encode("auth", Map.of("login", "carol", "password", "carol"));
        // Encrypting the same login twice must give different output, one IV per call.
        assertNotEquals(auth, encode("auth", Map.of("login", "carol", "password", "carol")), "a new IV each time");
        // The encrypted value must not contain the plain login and must be longer than 32
        // characters.
        assertTrue(!auth.contains("carol") && auth.length() > 32, auth);
        page = view(macro("csv-table", null, "source", "url", "url", url, "auth", auth));
        assertTrue(page.contains("<td>Apples</td>"), page);

        // A ready Basic Authorization header can be encrypted instead of a login and password, and
        // it travels in the same auth parameter.
        String header = encode("header", Map.of("header", "Basic " + java.util.Base64.getEncoder().encodeToString("bob:bob".getBytes())));
        assertTrue(view(macro("csv-table", null, "source", "url", "url", url, "auth", header)).contains("<td>Pears</td>"));
        // Plain login and password parameters work as well.
        assertTrue(view(macro("csv-table", null, "source", "url", "url", url, "login", "alice", "password", "alice"))
                .contains("<td>Apples</td>"));
        // The split count minus one counts occurrences, so the not-set cause must appear exactly
        // once when no URL is given.
        assertEquals(1, view(macro("csv-table", null, "source", "url")).split("data-cause=\"not-set\"").length - 1);
    }
}
