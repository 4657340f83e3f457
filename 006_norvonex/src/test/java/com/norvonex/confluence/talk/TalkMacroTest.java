/*
 * Checks how the talk macro renders: on a page for users with and without access, in a comment, in
 * a scaffolding form, and in the editor before and after the talk is archived. The host is started
 * once for the class with the DS space. Page views are fetched per user, since the same macro
 * renders a replies count only for those whose permissions allow it.
 */
package com.norvonex.confluence.talk;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.macro.TalkMacro;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TalkMacroTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(TalkMacro.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A talk shows its colour and replies count to those who may see it (everybody, listed users, listed groups); others see no count. */
    @Test
    void talkOnPageShowsColourRepliesAndVisibility() throws Exception {
        long page = host.page("alice", "DS", "Talks", "<p>Intro</p>");
        // Empty Permissions let everybody see the talk; here two texts yield a count of 2 and one
        // text a count of 1, as the assertions read.
        String open = Talks.talk(host, "alice", page, Talks.TALK, "yellow", new Permissions(), "First", "Second");
        String restricted = Talks.talk(host, "alice", page, Talks.TALK, "green", new Permissions(Set.of(Talks.key(host, "alice")), Set.of()), "Private");
        String developers = Talks.talk(host, "alice", page, Talks.TALK, "red", new Permissions(Set.of(), Set.of("developers")), "Team");
        // All three macros are placed in one edit so each user's single view shows every case.
        host.edit("alice", page, "<p>Intro" + Talks.macro(open) + Talks.macro(restricted) + Talks.macro(developers) + "</p>");

        String alice = Talks.view(host, "alice", page);
        assertTrue(alice.contains("<span class=\"talk-macro yellow\" id=\"talk-macro-" + open + "\" data-comment-id=\"" + open
                + "\" data-content-id=\"" + page + "\"><a class=\"talk-replies-count\" href=\"#link-" + open + "\">2</a></span>"), alice);
        assertTrue(alice.contains("<span class=\"talk-macro green\" id=\"talk-macro-" + restricted), alice);
        String bob = Talks.view(host, "bob", page);
        // Bob is not listed on the green talk, so its span gains talk-restricted and stays empty,
        // with no count.
        assertTrue(bob.contains("<span class=\"talk-macro green talk-restricted\" id=\"talk-macro-" + restricted + "\" data-comment-id=\""
                + restricted + "\" data-content-id=\"" + page + "\"></span>"), bob);
        // Bob sees the developers talk's count, while carol below gets the restricted span for it.
        assertTrue(bob.contains("href=\"#link-" + open + "\">2</a>") && bob.contains("href=\"#link-" + developers + "\">1</a>"), bob);
        String carol = Talks.view(host, "carol", page);
        assertTrue(carol.contains("<span class=\"talk-macro red talk-restricted\" id=\"talk-macro-" + developers), carol);
    }

    /** In a comment the macro shows its error; in a scaffolding form only its placeholder text. */
    @Test
    void errorInCommentAndScaffoldingView() throws Exception {
        long page = host.page("alice", "DS", "Commented", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "", new Permissions(), "Hello");
        // The comment is created through the REST content API with the page as its container and
        // the macro in its body.
        long comment = TestHost.check(host.json("bob", "POST", "/rest/api/content", Map.of("type", "comment",
                "container", Map.of("id", String.valueOf(page)),
                "body", Map.of("storage", Map.of("value", "<p>" + Talks.macro(talk) + "</p>", "representation", "storage")))))
                .json().path("id").asLong();
        String view = Talks.view(host, "alice", page);
        assertTrue(view.contains("<div class=\"comment\" id=\"comment-" + comment
                + "\"><p><div class=\"talk-macro-error\">A talk cannot be placed in a comment.</div>"), view);

        PageContext scaffold = host.host.contents().getAbstractPage(page).toPageContext();
        scaffold.addParam("scaffoldEditAction", true);
        // The scaffolding case is rendered directly with a PageContext carrying
        // scaffoldEditAction, and the output must match exactly.
        String form = host.host.renderer().render("<p>" + Talks.macro(talk) + "</p>", new DefaultConversionContext(scaffold));
        assertTrue(form.equals("<p><span class=\"talk-macro talk-scaffolding\">Talk</span></p>"), form);
    }

    /** The editor shows the talk as its image, the archived image once the talk is archived. */
    @Test
    void editorPlaceholder() throws Exception {
        long page = host.page("alice", "DS", "Edited", "<p>Text</p>");
        String talk = Talks.talk(host, "alice", page, Talks.TALK, "blue", new Permissions(), "Hello");
        host.edit("alice", page, "<p>Text" + Talks.macro(talk) + "</p>");
        String images = "/download/resources/com.norvonex.confluence.talk.confluence-talk-plugin/images/";
        String editor = TestHost.check(host.get("alice", "/pages/editpage.action?pageId=" + page)).body();
        // The placeholder sits inside an escaped attribute of the editor markup, hence the &quot;
        // sequences.
        assertTrue(editor.contains("src=&quot;" + images + "talk.png&quot; data-macro-name=&quot;talk&quot;"), editor);
        assertTrue(TestHost.check(host.get("alice", images + "talk.png")).raw().headers().firstValue("Content-Type").orElse("").equals("image/png"));

        Talks.archive(host, "alice", page, talk);
        editor = TestHost.check(host.get("alice", "/pages/editpage.action?pageId=" + page)).body();
        assertTrue(editor.contains("src=&quot;" + images + "talk-archived.png&quot;"), editor);
        // "talk-archived.png" does not contain "talk.png", so this check shows the plain image is
        // gone.
        assertFalse(editor.contains("talk.png"), editor);
    }
}
