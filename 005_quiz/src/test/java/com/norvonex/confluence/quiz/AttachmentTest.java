package com.norvonex.confluence.quiz;

import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.quiz.Mails.qsd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The files of a question as a learner who may not view the question page gets them: through descriptors in the
 * question the quiz shows, the PDF viewer filter and the draw.io proxy. Behind the licence check.
 */
class AttachmentTest {
    static TestHost host;
    static long question;
    static long pdf;
    /** The question as bob sees it in his quiz. */
    static String html;

    @BeforeAll
    static void start() throws Exception {
        // The licence is set up because these features sit behind the licence check.
        host = TestHost.start(QuizMacroManager.class);
        host.license();
        host.space("alice", "ATT");
        // An empty course id makes a quiz that belongs to no course.
        long quiz = TestHost.check(host.json("alice", "POST", "/rest/create-dialog/1.0/content-blueprint/create-content",
                Map.of("spaceKey", "ATT", "blueprintModuleCompleteKey", "com.norvonex.confluence.quiz:quiz-blueprint",
                        "title", "Files", "context", Map.of("desc", "", "courseid", "")))).json().path("id").asLong();
        // The question is a child page of the quiz.
        question = TestHost.check(host.json("alice", "POST", "/rest/api/content", Map.of("type", "page", "title", "Look", "space", Map.of("key", "ATT"),
                "ancestors", List.of(Map.of("id", quiz)), "body", Map.of("storage", Map.of("value", "<p/>", "representation", "storage"))))).json().path("id").asLong();
        host.attach("alice", question, "chart.png", "image/png", "chart bytes");
        // The ids are kept because the body names these files by id.
        long slides = attach("slides.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "slides");
        pdf = attach("guide.pdf", "application/pdf", "%PDF-1.4 guide");
        // The diagram attachment has no extension; its picture is the separate flow.png.
        attach("flow", "application/vnd.jgraph.mxfile", "<mxfile><diagram>flow</diagram></mxfile>");
        host.attach("alice", question, "flow.png", "image/png", "flow picture");
        // Each file is referenced the way one of the tests expects: an image macro, a conversion
        // thumbnail by id, a download link with its attachment id, and a draw.io div.
        String body = "<p><ac:image><ri:attachment ri:filename=\"chart.png\"/></ac:image></p>"
                + "<p><img src=\"/rest/documentConversion/latest/conversion/thumbnail/" + slides + "/1\" alt=\"slides\"/></p>"
                + "<p><a href=\"/download/attachments/" + question + "/guide.pdf\" data-attachment-id=\"" + pdf + "\">guide.pdf</a></p>"
                // a draw.io diagram as the app's viewer script names it: its diagram REST and its picture
                + "<div class=\"drawio\" data-diagram=\"/rest/drawio/1.0/diagram/crud/flow/" + question + "?revision=1\">/download/attachments/" + question + "/flow.png</div>"
                + "<ac:structured-macro ac:name=\"quiz-answers\"><ac:parameter ac:name=\"type\">Single choice</ac:parameter><ac:rich-text-body>"
                + "<ac:structured-macro ac:name=\"quiz-answer-variant\"><ac:rich-text-body><p>Seen</p></ac:rich-text-body></ac:structured-macro>"
                + "</ac:rich-text-body></ac:structured-macro>";
        host.edit("alice", question, body);
        TestHost.check(host.post("alice", "/rest/quiz/1.0/quiz-question/add-questions", Map.of("questionIds", question, "quizIds", quiz)));

        // The count before sending lets the lookup find only the new mail.
        int sent = host.mails().size();
        // alice mails the quiz to bob; the mail link carries the qsd token.
        TestHost.check(host.post("alice", "/rest/quiz/1.0/service/test", Map.of("pageId", quiz, "text", "", "users", "bob")));
        String qsd = qsd(Mails.mail(host, sent, "bob@example.com", "/quiz/test/view.action?qsd="));
        // bob starts the quiz first so that the question page shows him a question.
        TestHost.check(host.post("bob", "/rest/quiz/1.0/service/test/start", Map.of("param", qsd)));
        // The descriptors the tests use are read from this page.
        html = TestHost.check(host.get("bob", "/quiz/test/question.action?qsd=" + qsd)).body();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static long attach(String name, String type, String text) throws Exception {
        return host.attach("alice", question, name, type, text).json().path("results").path(0).path("id").asLong();
    }

    /**
     * Returns the first capture group; when the pattern is absent, the failure message shows the
     * page.
     */
    static String find(String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(m.find(), regex + " in " + html);
        return m.group(1);
    }

    /** Bob downloads the question's image (and its thumbnail path) through its descriptor, though he may not view the question; carol gets nothing with it. */
    @Test
    void attachmentDownload() throws Exception {
        // bob may not view the question page itself.
        assertEquals(404, host.get("bob", "/rest/api/content/" + question).status());
        String image = find("src=\"(/plugins/servlet/quiz/download/attachments/[^/\"]+/chart.png)\"");
        assertEquals("chart bytes", TestHost.check(host.get("bob", image)).body());
        // The same descriptor works under the thumbnails path.
        assertEquals("chart bytes", TestHost.check(host.get("bob", image.replace("/download/attachments/", "/download/thumbnails/"))).body());
        // carol gets an empty body for the same path.
        assertEquals("", TestHost.check(host.get("carol", image)).body());
    }

    /** The thumbnail of a presentation, made by the conversion stand-in; a descriptor cut by a character gets none. */
    @Test
    void conversionThumbnail() throws Exception {
        String thumbnail = find("src=\"(/plugins/servlet/quiz/rest/documentConversion/latest/conversion/thumbnail/[^\"]+)\"");
        // Read as bytes because the body is an image.
        HttpBytes response = HttpBytes.get(host, "bob", thumbnail);
        assertEquals("image/jpg", response.type());
        assertTrue(ImageIO.read(new ByteArrayInputStream(response.body())).getWidth() > 0);
        // Dropping the descriptor's first character leaves it unusable.
        assertEquals(0, HttpBytes.get(host, "bob", thumbnail.replaceFirst("thumbnail/.", "thumbnail/")).body().length);
    }

    /** The PDF viewer shows the PDF to bob by its descriptor, running as the quiz's author; by its id, bob may not see it. */
    @Test
    void pdfViewerAsAuthor() throws Exception {
        String descriptor = find("data-attachment-id=\"([^\"]+)\"");
        // The page shows a descriptor, not the attachment id.
        assertNotEquals(String.valueOf(pdf), descriptor);
        assertEquals("%PDF-1.4 guide", TestHost.check(host.get("bob", "/rest/documentConversion/latest/viewer?attachmentId=" + descriptor)).body());
        // With the real id bob is refused (403); carol gets 404 even with bob's descriptor.
        assertEquals(403, host.get("bob", "/rest/documentConversion/latest/viewer?attachmentId=" + pdf).status());
        assertEquals(404, host.get("carol", "/rest/documentConversion/latest/viewer?attachmentId=" + descriptor).status());
    }

    /** The draw.io diagram through the proxy, asked of the draw.io REST as the author, once per descriptor. */
    @Test
    void drawioProxy() throws Exception {
        String descriptor = find("/plugins/servlet/quiz/download/attachments/([^/\"]+)/flow.png");
        assertEquals(403, host.get("bob", "/rest/drawio/1.0/diagram/crud/flow/" + question).status());
        String diagram = TestHost.check(host.get("bob", "/rest/quiz/1.0/drawio?apd=" + descriptor)).body();
        // The answer carries the question's page id, the diagram name, revision 1 and the diagram
        // XML.
        assertEquals("{\"pageId\":" + question + ",\"name\":\"flow\",\"revision\":1,\"xml\":\"<mxfile><diagram>flow</diagram></mxfile>\"}", diagram);
        // The descriptor serves once; a second request is not answered with 200.
        assertNotEquals(200, host.get("bob", "/rest/quiz/1.0/drawio?apd=" + descriptor).status(), "used up");
    }

    /** A response's body as bytes and its type. */
    record HttpBytes(String type, byte[] body) {
        /**
         * A raw client is used so that the body stays bytes and the content type can be read;
         * basic auth sends user:user.
         */
        static HttpBytes get(TestHost host, String user, String path) throws Exception {
            java.net.http.HttpResponse<byte[]> response = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
                    .newBuilder(java.net.URI.create(host.host.baseUrl() + path)).header("Authorization", "Basic "
                            + java.util.Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            // The type is empty when there is no Content-Type header.
            return new HttpBytes(response.headers().firstValue("Content-Type").orElse(""), response.body());
        }
    }
}
