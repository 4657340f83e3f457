/*
 * Renders the plugin's content macros on pages and checks the HTML a reader gets, with the host
 * never licensed. One host with space DS is started for the class. The macro helper builds the
 * storage XML of a structured macro, and JobsTest uses it too; view fetches a rendered page as
 * alice. The rendered buttons, carousel and timestamps carry the handy-unlicensed class. The
 * timestamp test reads version times through PageRestTest.content so that it can match them in the
 * output.
 */
package com.norvonex.confluence.handy.macros;

import com.norvonex.confluence.handy.macros.macro.ButtonMacro;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The macros without data of their own, as users see them on a page. */
class MacrosTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(ButtonMacro.class);
        host.space("alice", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Each parameter becomes an ac:parameter, and values go in as given, so markup in them stays
     * markup. The map's order decides the parameter order, and Map.of fixes none, so tests never
     * match on that order. A null body gives no rich-text body, while an empty string gives an
     * empty one. Example: macro("handy-tip", Map.of("id", "t1"), "<p>x</p>") gives
     * <ac:structured-macro ac:name="handy-tip"><ac:parameter
     * ac:name="id">t1</ac:parameter><ac:rich-text-body><p>x</p></ac:rich-text-body></ac:structured-macro>.
     */
    static String macro(String name, Map<String, String> parameters, String body) {
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"").append(name).append("\">");
        parameters.forEach((key, value) -> storage.append("<ac:parameter ac:name=\"").append(key).append("\">").append(value)
                .append("</ac:parameter>"));
        return storage.append(body == null ? "" : "<ac:rich-text-body>" + body + "</ac:rich-text-body>")
                .append("</ac:structured-macro>").toString();
    }

    /**
     * Always viewed as alice; the page id goes straight into the viewpage URL.
     */
    static String view(long pageId) throws Exception {
        return TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + pageId)).body();
    }

    /** A button links to a page or an address, in its colour. */
    @Test
    void button() throws Exception {
        long target = host.page("alice", "DS", "Target", "<p>target</p>");
        // Go links to the page titled Target and must render as that page's viewpage link. Out
        // links to an outside address, with blank set to true.
        long page = host.page("alice", "DS", "Buttons", "<p>" + macro("handy-button", Map.of("name", "Go", "color", "Green", "link", "Target"), null)
                + macro("handy-button", Map.of("name", "Out", "color", "Pink", "link", "https://example.com/x", "blank", "true"), null) + "</p>");
        String html = view(page);
        // Green renders as background #14892c with white text.
        assertTrue(html.contains("<a class=\"handy-button handy-unlicensed\" href=\"/pages/viewpage.action?pageId=" + target
                + "\" data-background-color=\"#14892c\" data-text-color=\"white\""), html);
        // Pink renders as background #ffffff with black text, and blank adds target="_blank".
        assertTrue(html.contains("href=\"https://example.com/x\" target=\"_blank\" data-background-color=\"#ffffff\" data-text-color=\"black\""), html);
    }

    /** The carousel and the tip show their bodies; a tip shows nothing in a Word export. */
    @Test
    void carouselAndTip() throws Exception {
        // A carousel with delay 9, and a tip placed inline between "a " and " b" in one paragraph.
        long page = host.page("alice", "DS", "Slides", macro("handy-carousel", Map.of("delay", "9"), "<p>slide one</p>")
                + "<p>a " + macro("handy-tip", Map.of("id", "t1"), "<p>the tip</p>") + " b</p>");
        String html = view(page);
        // Parameters that were not given come out as the values shown: Center controls, ratio 2,
        // auto items and random false.
        assertTrue(html.contains("<div class=\"handy-carousel handy-unlicensed\" data-preset=\"carousel\" data-controls=\"Center\" "
                + "data-ratio=\"2\" data-delay=\"9\" data-items=\"auto\" data-random=\"false\"><p>slide one</p></div>"), html);
        assertTrue(html.contains("data-tip-id=\"t1\"><p>the tip</p></span>"), html);

        // In the Word export the carousel text stays, but the tip's body does not, so only spaces
        // are left between a and b.
        String word = TestHost.check(host.get("alice", "/exportword?pageId=" + page)).body();
        assertTrue(word.contains("slide one") && word.contains("<p>a   b</p>"), word);
    }

    /** Cards of a page's children, of pages by labels (sorted, limited), or only those written in the body; a card from a link. */
    @Test
    void cards() throws Exception {
        // Cards of the page's children, with card text cut to 8 characters: "About Alpha and more"
        // gives "About Al".
        long parent = host.page("alice", "DS", "Team", macro("handy-cards", Map.of("type", "child-pages", "text-length", "8"), null));
        // The pages are created out of title order, so that sorting can be seen. Alpha and Zeta
        // get the news label; Mid does not.
        for (String title : List.of("Mid", "Alpha", "Zeta")) {
            // Made through the content API so that the ancestors field makes Team their parent.
            Map<String, Object> child = Map.of("type", "page", "title", title, "space", Map.of("key", "DS"), "ancestors", List.of(Map.of("id", parent)),
                    "body", Map.of("storage", Map.of("value", "<p>About " + title + " and more</p>", "representation", "storage")));
            long id = TestHost.check(host.json("alice", "POST", "/rest/api/content", child)).json().path("id").asLong();
            if (!title.equals("Mid")) {
                TestHost.check(host.json("alice", "POST", "/rest/api/content/" + id + "/label", List.of(Map.of("prefix", "global", "name", "news"))));
            }
        }
        String children = view(parent);
        // Child cards appear in title order: Alpha, Mid, Zeta.
        assertTrue(children.indexOf(">Alpha</a>") < children.indexOf(">Mid</a>") && children.indexOf(">Mid</a>") < children.indexOf(">Zeta</a>"), children);
        // Without a view parameter each card is 300px wide.
        assertTrue(children.contains("<p class=\"handy-card-text\">About Al</p>") && children.contains("style=\"width: 300px;\""), children);

        // The first macro takes label news, sorted by title, limited to 1, in a fixed view of four
        // columns. The second is a custom cards macro whose only card links to Team.
        long page = host.page("alice", "DS", "Cards", macro("handy-cards", Map.of("labels", "news", "sort", "title", "limit", "1", "view", "fixed",
                "columns-number", "4"), null) + macro("handy-cards", Map.of("type", "custom"), macro("handy-card", Map.of("link", "Team"), "<h2>Our team</h2>")));
        String html = view(page);
        // The custom block is the last handy-cards div, so the page is split there: label cards
        // before it, the custom card after it.
        int custom = html.lastIndexOf("<div class=\"handy-cards");
        String labelCards = html.substring(0, custom);
        // Four columns give each card 100 / 4 = 25% of the width.
        assertTrue(labelCards.contains("data-view=\"fixed\" data-columns-number=\"4\"") && labelCards.contains("style=\"width: 25%;\""), labelCards);
        // Of the labelled Alpha and Zeta, title sort and limit 1 leave only Alpha; Mid lacks the
        // label.
        assertTrue(labelCards.contains(">Alpha</a>") && !labelCards.contains(">Zeta</a>") && !labelCards.contains(">Mid</a>"), labelCards);
        String customCards = html.substring(custom);
        assertTrue(customCards.contains("<h3 class=\"handy-card-title\"><a href=\"/pages/viewpage.action?pageId=" + parent + "\">Team</a></h3>"), customCards);
        // The card's h2 heading comes out as a paragraph with class h2.
        assertTrue(customCards.contains("<div class=\"handy-card-body\"><p class=\"h2\">Our team</p></div>"), customCards);
    }

    /** A timestamp of a fixed time, of publishing the page or of its last update, in the format given. */
    @Test
    void timestamp() throws Exception {
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        // A fixed time of 86400000 ms, one day after the epoch, so the date reads 1970-01-0
        // followed by a digit that depends on the time zone.
        String storage = "<p>" + macro("handy-timestamp", Map.of("time", "86400000", "format", "yyyy-MM-dd"), null)
                + macro("handy-timestamp", Map.of("type", "Publishing the page", "format", "'v1' " + format), null)
                + macro("handy-timestamp", Map.of("type", "The last page update", "format", "'v2' " + format), null) + "</p>";
        long page = host.page("alice", "DS", "Times", storage);
        // The first 23 characters of the version time, down to milliseconds, have the same shape
        // that format produces.
        String published = PageRestTest.content(host, page).path("version").path("when").asText().substring(0, 23);
        // Saving the same storage again makes version 2, so the last update is version 2's time
        // while publishing stays at version 1's.
        host.edit("alice", page, storage);
        String updated = PageRestTest.content(host, page).path("version").path("when").asText().substring(0, 23);
        String html = view(page);
        assertTrue(html.contains("<span class=\"handy-timestamp handy-unlicensed\">1970-01-0"), html);
        assertTrue(html.contains("<span class=\"handy-timestamp handy-unlicensed\">v1 " + published + "</span>"), html);
        assertTrue(html.contains("<span class=\"handy-timestamp handy-unlicensed\">v2 " + updated + "</span>"), html);
        assertFalse(html.contains("Error rendering macro"), html);
        // The edit page must still open with these macros in the page.
        assertEquals(200, host.get("alice", "/pages/editpage.action?pageId=" + page).status());
    }
}
