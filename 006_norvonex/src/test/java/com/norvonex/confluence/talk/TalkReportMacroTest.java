/*
 * Tests the talk-report macro on a TestHost running TalkReportMacro. Pages are created and edited
 * as users, and talks are made on them through the Talks helper. A report page is then built from
 * macro parameters, viewed, and searched for the report row of each talk id. The first test
 * chooses pages by label and narrows the results by talk type and resolution. The second test
 * chooses by a page link with its child pages, and then by space key. Both tests share one host
 * and the spaces DS and OT, so pages made by one test stay visible to the other.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.macro.TalkReportMacro;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TalkReportMacroTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(TalkReportMacro.class);
        // Report pages are always created in DS, while the page-link and space tests put their
        // talks in OT. This lets the DS space report prove it leaves out talks of other spaces.
        host.space("admin", "DS");
        host.space("admin", "OT");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The talks of the pages with a label, narrowed by type and resolution. */
    @Test
    void byLabelsTypeAndResolution() throws Exception {
        // Plan and Spec both carry the label review and Notes carries none, so the talk on Notes
        // must never appear in a label report.
        long plan = labelled("Plan");
        long spec = labelled("Spec");
        long notes = host.page("alice", "DS", "Notes", "<p>Notes</p>");
        String question = Talks.talk(host, "alice", plan, Talks.TALK, "", new Permissions(), "What about [~bob]?");
        String wording = Talks.talk(host, "alice", plan, Talks.SUGGESTION, "", new Permissions(), "better wording");
        String archived = Talks.talk(host, "alice", spec, Talks.TALK, "", new Permissions(), "Old question");
        // One archived and one resolved talk sit on Spec, so the resolution filters Any and Opened
        // have different results to show.
        Talks.archive(host, "alice", spec, archived);
        String resolved = Talks.talk(host, "alice", spec, Talks.TALK, "", new Permissions(), "Settled");
        Talks.resolve(host, "alice", spec, resolved);
        String elsewhere = Talks.talk(host, "alice", notes, Talks.TALK, "", new Permissions(), "Unlabelled");
        // Each talk is written into its page's storage: a talk as the talk macro, and the
        // suggestion as an inline-comment-marker whose ac:ref is its id.
        host.edit("alice", plan, "<p>Plan" + Talks.macro(question) + " <ac:inline-comment-marker ac:ref=\"" + wording
                + "\">words</ac:inline-comment-marker></p>");
        host.edit("alice", spec, "<p>Spec" + Talks.macro(archived) + "</p>");
        host.edit("alice", notes, "<p>Notes" + Talks.macro(elsewhere) + "</p>");

        // The helper records talks while the page is indexed in the background, so this waits for
        // one expected row before checking the rest.
        String any = Talks.viewWhen(host, "alice", report("labels", "review", "type", "All", "resolution", "Any"), row(archived));
        for (String talk : List.of(question, wording, archived, resolved)) {
            assertTrue(any.contains(row(talk)), talk + " in " + any);
        }
        assertFalse(any.contains(row(elsewhere)), any);
        // The [~bob] mention in the question's reply is expected to render as a link to bob's
        // personal space, showing his display name.
        assertTrue(any.contains("<a href=\"/display/~bob\">Bob"), any);

        // With Discussions and Opened, only the question should remain: wording is a suggestion,
        // and the other two are archived or resolved.
        String open = Talks.view(host, "alice", report("labels", "review", "type", "Discussions", "resolution", "Opened"));
        assertTrue(open.contains(row(question)), open);
        for (String talk : List.of(wording, archived, resolved)) {
            assertFalse(open.contains(row(talk)), talk + " in " + open);
        }
    }

    /** A page chosen by its link, with its child pages; and every page of a space. */
    @Test
    void byPageWithChildrenAndBySpace() throws Exception {
        long parent = host.page("alice", "OT", "Parent", "<p>Parent</p>");
        // The child is created through the content REST API with the parent in its ancestors,
        // which makes it a child page. Its id is read from the JSON answer.
        long child = TestHost.check(host.json("alice", "POST", "/rest/api/content", Map.of("type", "page", "title", "Child",
                "space", Map.of("key", "OT"), "ancestors", List.of(Map.of("id", String.valueOf(parent))),
                "body", Map.of("storage", Map.of("value", "<p>Child</p>", "representation", "storage"))))).json().path("id").asLong();
        String top = Talks.talk(host, "alice", parent, Talks.TALK, "", new Permissions(), "On the parent");
        String below = Talks.talk(host, "alice", child, Talks.TALK, "", new Permissions(), "On the child");
        host.edit("alice", parent, "<p>Parent" + Talks.macro(top) + "</p>");
        host.edit("alice", child, "<p>Child" + Talks.macro(below) + "</p>");

        // This report lives in DS but points at OT:Parent by space key and title; child-pages set
        // to true should pull in the child's talk as well.
        long byPage = host.page("alice", "DS", "Report of Parent", macro("page", "OT:Parent", "child-pages", "true", "type", "All"));
        String view = Talks.viewWhen(host, "alice", byPage, row(below));
        assertTrue(view.contains(row(top)) && view.contains(row(below)), view);
        String bySpace = Talks.view(host, "alice", report("space", "OT", "type", "All"));
        assertTrue(bySpace.contains(row(top)) && bySpace.contains(row(below)), bySpace);
        // The same type filter, scoped to space DS, must not show the talk made in OT.
        assertFalse(Talks.view(host, "alice", report("space", "DS", "type", "All")).contains(row(top)));
    }

    /**
     * Creates a page in DS and adds the global label review to it through the REST label endpoint.
     * check is expected to fail the test on an error status.
     */
    private static long labelled(String title) throws Exception {
        long page = host.page("alice", "DS", title, "<p>" + title + "</p>");
        TestHost.check(host.json("alice", "POST", "/rest/api/content/" + page + "/label", List.of(Map.of("prefix", "global", "name", "review"))));
        return page;
    }

    /**
     * The parameters go into the title, which keeps report page titles distinct within DS. For
     * example, report("space", "OT", "type", "All") gives the title "Report space OT type All".
     */
    private static long report(String... parameters) throws Exception {
        return host.page("alice", "DS", "Report " + String.join(" ", parameters), macro(parameters));
    }

    /**
     * Reads parameters in name/value pairs: ("page", "OT:Parent") becomes one ac:parameter named
     * page with the value OT:Parent. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static String macro(String... parameters) {
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"talk-report\">");
        for (int i = 0; i < parameters.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return macro.append("</ac:structured-macro>").toString();
    }

    /**
     * The opening tag of one report row for a talk. Tests match this exact string, so attribute
     * order and quoting must agree with the macro's output.
     */
    private static String row(String talk) {
        return "<tr class=\"talk-report-row\" data-comment-id=\"" + talk + "\">";
    }
}
