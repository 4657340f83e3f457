/*
 * Renders pages holding the plugin's table macros on a test host and checks the HTML users get. It
 * also provides the table and macro storage-format helpers that the other tests import. One test
 * checks the refusal without a licence, and one checks each macro's view and saved id with a
 * licence. A third checks the excerpt include across this page, another page, children,
 * descendants and labelled pages.
 */
package com.norvonex.confluence.plugin.tablefilter;

import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The table macros on a page as users view it. */
class MacroTest {
    /**
     * Plugin key, used to clear the licence; other tests build module keys from it.
     */
    static final String KEY = "com.norvonex.confluence.plugin.tablefilter.tablefilter";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(LicenseManager.class);
        host.space("alice", "TF");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String table(String cell) {
        // A header row Name/Count, then one row holding the given cell and 3.
        return "<table><tbody><tr><th>Name</th><th>Count</th></tr><tr><td>" + cell + "</td><td>3</td></tr></tbody></table>";
    }

    /** A macro in storage format: parameters as name, value pairs, then the rich-text body. */
    static String macro(String name, String body, String... parameters) {
        // parameters must come in name, value pairs; with an odd count, reading the missing last
        // value throws.
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        // For example, macro("x", null, "id", "t1") gives <ac:structured-macro
        // ac:name="x"><ac:parameter ac:name="id">t1</ac:parameter></ac:structured-macro>.
        for (int i = 0; i < parameters.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        // A null body leaves out the rich-text body element entirely, as the include macro calls
        // below need.
        return macro.append(body == null ? "" : "<ac:rich-text-body>" + body + "</ac:rich-text-body>").append("</ac:structured-macro>").toString();
    }

    static String view(String user, long pageId) throws Exception {
        return TestHost.check(host.get(user, "/pages/viewpage.action?pageId=" + pageId)).body();
    }

    static String storage(long pageId) throws Exception {
        // Reads storage as an administrator, so page restrictions do not hide it.
        return TestHost.check(host.get("admin", "/rest/api/content/" + pageId)).json().path("body").path("storage").path("value").asText();
    }

    static long child(String title, long parentId, String storage) throws Exception {
        // Passing an ancestor places the new page under the parent. The response's id field is
        // returned.
        return TestHost.check(host.json("alice", "POST", "/rest/api/content", Map.of("type", "page", "title", title,
                "space", Map.of("key", "TF"), "ancestors", List.of(Map.of("id", String.valueOf(parentId))),
                "body", Map.of("storage", Map.of("value", storage, "representation", "storage"))))).json().path("id").asLong();
    }

    /**
     * None of the four macros has an id, so rendering must assign and save ids. The filter default
     * x&amp;&amp;y is expected to appear as two selected options, and the newline in the SQL as a
     * space.
     */
    static final String FOUR = macro("table-filter", table("filtered"), "column", "Name", "default", "x&amp;&amp;y", "globalFilter", "true")
            + macro("pivot-table", table("pivoted"), "column", "Name", "row", "Count", "type", "Sum")
            + macro("table-chart", table("charted"), "column", "Count")
            + macro("table-joiner", table("joined"), "sql", "SELECT *\nFROM T1");

    /** As users run them: no UPM licence, so each shows the licence failure with its table; the ids are saved all the same. */
    @Test
    void withoutLicenceTheMacrosShowTheRefusal() throws Exception {
        host.host.licences().set(KEY, null);
        long id = host.page("alice", "TF", "Unlicensed", FOUR);
        String page = view("alice", id);
        // The split count minus one counts occurrences: one refusal message per macro.
        assertEquals(4, page.split("has no valid licence").length - 1, page);
        // Refused macros still show their tables' cells.
        assertTrue(page.contains("<td>filtered</td>") && page.contains("<td>joined</td>"), page);
        // Without a licence, no filter wrapper is rendered.
        assertFalse(page.contains("tablefilter-outer-wrapper"), page);
        // Even unlicensed, each macro got an id parameter saved into storage.
        assertEquals(4, storage(id).split("<ac:parameter ac:name=\"id\">").length - 1, storage(id));
    }

    /** Behind the check: each renders its view from its table and parameters, under the id saved into the page. */
    @Test
    void behindTheLicenceEachMacroRendersItsView() throws Exception {
        host.license();
        long id = host.page("alice", "TF", "Licensed", FOUR);
        String page = view("bob", id);
        // The saved ids are read in storage order, one per wrapper in the loop, which lists the
        // wrappers in the same order as the macros in FOUR.
        Matcher ids = Pattern.compile("<ac:parameter ac:name=\"id\">([^<]+)</ac:parameter>").matcher(storage(id));
        for (String wrapper : List.of("tablefilter-outer-wrapper", "pivot-content", "table-chart", "table-joiner")) {
            assertTrue(ids.find(), storage(id));
            // Checks that the wrapper is present and that the saved id appears as some
            // data-macro-id; the check does not tie the two together by position.
            assertTrue(page.contains("<div class=\"" + wrapper + "\" id=\"") && page.contains("data-macro-id=\"" + ids.group(1) + "\""), page);
        }
        assertTrue(page.contains("Global filter <input type=\"text\" name=\"global\""), page);
        assertTrue(page.contains("<option selected=\"selected\">x</option><option selected=\"selected\">y</option>"), page);
        // The pivot parameters are echoed as data attributes; aggregation is empty because none is
        // set.
        assertTrue(page.contains("data-column=\"Name\" data-row=\"Count\" data-aggregation=\"\" data-type=\"Sum\""), page);
        // The chart has no type parameter and renders as Pie.
        assertTrue(page.contains("data-column=\"Count\" data-aggregation=\"\" data-type=\"Pie\""), page);
        assertTrue(page.contains("<pre class=\"table-joiner-sql\">SELECT * FROM T1</pre>"), page);
        // The viewer is not the author, yet the page is marked editable for them.
        assertTrue(page.contains("data-page-id=\"" + id + "\" data-editable=\"true\""), page);
        String saved = storage(id);
        // A second view must not change storage, so ids are assigned only once.
        view("bob", id);
        assertEquals(saved, storage(id), "the ids stay once saved");
    }

    /** The named table excerpt of this page, of a page, of its children, of its descendants and of labelled pages. */
    @Test
    void excerptIncludeTakesTheNamedTableFromOtherPages() throws Exception {
        long source = host.page("alice", "TF", "Source", macro("table-excerpt", table("source-cell"), "name", "t1"));
        long childA = child("Child A", source, "<p>a</p>" + macro("table-excerpt", table("child-cell"), "name", "t1"));
        child("Grandchild", childA, macro("table-excerpt", table("grand-cell"), "name", "t1")
                + macro("table-excerpt", table("other-name"), "name", "t2"));
        // %s is filled with the include type in each case below.
        String include = macro("table-excerpt-include", null, "name", "t1", "type", "%s", "page", "TF:Source");

        String page = view("bob", host.page("alice", "TF", "One", String.format(include, "page")));
        assertTrue(page.contains("<div class=\"table-excerpt\" data-name=\"t1\""), page);
        // Type "page" takes only the named page's excerpt.
        assertTrue(page.contains("<td>source-cell</td>") && !page.contains("child-cell"), page);
        page = view("bob", host.page("alice", "TF", "Children", String.format(include, "page-children")));
        // Children go one level down; the grandchild is left out.
        assertTrue(page.contains("source-cell") && page.contains("child-cell") && !page.contains("grand-cell"), page);
        page = view("bob", host.page("alice", "TF", "Descendants", String.format(include, "page-descendants")));
        // Descendants come in tree order: the source, then the child, then the grandchild.
        assertTrue(page.indexOf("source-cell") < page.indexOf("child-cell") && page.indexOf("child-cell") < page.indexOf("grand-cell"), page);
        // Only excerpts whose name matches t1 are taken.
        assertFalse(page.contains("other-name"), page);

        long labelled = host.page("alice", "TF", "Labelled", macro("table-excerpt", table("label-cell"), "name", "t1"));
        TestHost.check(host.json("alice", "POST", "/rest/api/content/" + labelled + "/label", List.of(Map.of("prefix", "global", "name", "tf"))));
        // Any of the listed labels may match within the space; only the labelled page carries
        // "tf", so the source page is left out.
        page = view("bob", host.page("alice", "TF", "Labels", macro("table-excerpt-include", null, "name", "t1", "type", "labels",
                "labels", "tf,other", "space", "TF")));
        assertTrue(page.contains("<td>label-cell</td>") && !page.contains("source-cell"), page);

        String own = macro("table-excerpt", table("own-cell"), "name", "t1") + macro("table-excerpt-include", null, "name", "t1", "copytable", "true");
        page = view("bob", host.page("alice", "TF", "This", own));
        // With no page given, the include takes this page's own excerpt; copytable true makes the
        // table appear twice, once in the excerpt and once in the include.
        assertEquals(2, page.split("<td>own-cell</td>").length - 1, page);
        page = view("bob", host.page("alice", "TF", "Placeholder", macro("table-excerpt-include", null, "name", "t1")));
        // With no page given and no excerpt on the page, only an empty placeholder div is
        // rendered.
        assertTrue(page.contains("<div class=\"table-excerpt-include\" data-name=\"t1\"></div>"), page);
    }
}
