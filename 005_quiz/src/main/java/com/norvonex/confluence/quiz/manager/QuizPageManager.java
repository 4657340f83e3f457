/*
 * Renders quiz-related Confluence pages to view HTML and rewrites the result so that embedded
 * attachments, conversion thumbnails and draw.io images point at the /plugins/servlet/quiz path
 * with an encrypted descriptor in place of their numeric IDs. getStartPage, getFinishPage and
 * getFeedBack each pick a page, then call renderPage. renderPage converts the storage body while
 * acting as a given user, then runs extractAttachments, extractDRAWIO and updateAnchorLinks over
 * the HTML in that order. Each rewritten resource stores its AttachmentParams in the attachments
 * cache before its descriptor is embedded. The other public methods use regexes to pull answer
 * blocks and feedback sections out of rendered bodies or to remove them.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.cache.AttachmentsCacheManager;
import com.norvonex.confluence.quiz.entity.AttachmentParams;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizPageManager {

    private static final Logger log = LoggerFactory.getLogger(QuizPageManager.class);

    /**
     * Matches a tag with an attribute whose value holds /download/attachments/N or
     * /download/thumbnails/N. Group 1 is the whole attribute value, group 2 the path up to and
     * including the numeric ID, group 3 the folder and group 4 the ID.
     */
    private static final Pattern ATTACHMENT = Pattern.compile("<[^<>]*=\"([^<>]*?(/download/(attachments|thumbnails)/(\\d+)).*?)\".*?>", Pattern.DOTALL);
    /**
     * Group 1 is the thumbnail path from /rest onward and group 2 its numeric ID. A space must
     * follow the closing quote of src.
     */
    private static final Pattern CONVERSION_THUMBNAIL = Pattern.compile("<img [^<>]*src=\"[^<>]*?(/rest/documentConversion/latest/conversion/thumbnail/(\\d+).*?)\" .*?");

    /**
     * The lazy body stops at the first terminator span, so nested or adjacent containers each end
     * at their own terminator.
     */
    private static final Pattern FEEDBACK = Pattern.compile("<div class=\"quiz-feedback-container(.+?)>.*?<span id=\"quiz-feedback-container-terminator\">[\\r\\n\\s]*</span>[\\r\\n\\s]*</div>", Pattern.DOTALL);
    /**
     * The class [\S\r\n\s] matches any character, so each lazy part stops at the first answer
     * terminator and then at the first closing div.
     */
    private static final Pattern ANSWER = Pattern.compile("<div class=\"quiz-answer-container(.+?)>[\\S\\r\\n\\s]*?<span class=\"quiz-answer-terminator\">[\\S\\r\\n\\s]*?</span>[\\S\\r\\n\\s]*?</div>", Pattern.DOTALL);

    private static final Pattern ANSWER_POSSIBLE_HEADER = Pattern.compile("<h3 class=\"possible-correct-answers\">.*?</h3>");

    /**
     * getFeedBack uses only the first match of this pattern or the wrong-answer one.
     */
    private static final Pattern CORRECT_FEEDBACK = Pattern.compile("<div id=\"quiz-feedback-body-correct\">.*?<span id=\"quiz-feedback-body-terminator\">[\\r\\n\\s]*</span>[\\r\\n\\s]*</div>", Pattern.DOTALL);
    private static final Pattern WRONG_FEEDBACK = Pattern.compile("<div id=\"quiz-feedback-body-wrong\">.*?<span id=\"quiz-feedback-body-terminator\">[\\r\\n\\s]*</span>[\\r\\n\\s]*</div>", Pattern.DOTALL);

    /**
     * Group 1 has the form name/pageId?revision=N, and DiagramParams splits it.
     */
    private static final Pattern DRAWIO = Pattern.compile("/rest/drawio/1.0/diagram/crud/(.+?/\\d+\\?revision=\\d+)", Pattern.DOTALL);

    private PageManager pageManager;
    private QuizMacroManager quizMacroManager;
    private FormatConverter converter;
    private ConfluenceIndexer indexer;
    private AttachmentsCacheManager cacheManager;
    private AttachmentManager attachmentManager;

    public QuizPageManager(PageManager pageManager, QuizMacroManager quizMacroManager, FormatConverter converter,
                           ConfluenceIndexer indexer, AttachmentsCacheManager cacheManager, AttachmentManager attachmentManager) {
        this.pageManager = pageManager;
        this.quizMacroManager = quizMacroManager;
        this.converter = converter;
        this.indexer = indexer;
        this.cacheManager = cacheManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * Links the child to its parent in both directions before saving. It then indexes the new page
     * and reindexes the parent so search sees the new child.
     */
    public Page createPage(Page parent, ConfluenceUser creator, String title, String body) {
        Page page = new Page();
        page.setSpace(parent.getSpace());
        page.setCreationDate(new Date());
        page.setCreator(creator);
        page.setTitle(title);
        page.setBodyAsString(body);
        parent.addChild(page);
        page.setParentPage(parent);
        pageManager.saveContentEntity(page, null);
        indexer.index(page);
        indexer.reIndex(parent);
        return page;
    }

    /**
     * Any status other than 2 gives an empty body and a null page. A positive review value selects
     * the review page even when the score meets the target. Otherwise correct >= target selects
     * success: correct 7 with target 7 gives the success page, and 6 gives the fail page.
     */
    public MutablePair<String, AbstractPage> getFinishPage(QuizStateEntity entity, ConfluenceUser user, MailParams mailParams) throws Exception {
        if (entity.getStatus() != 2) {
            return new MutablePair<>("", null);
        }

        QuizParams params = quizMacroManager.getQuizParams(pageManager.getPage(entity.getQuizId()));
        Long id;
        if (entity.getReview() != null && entity.getReview() > 0) {
            id = params.getReviewPageId();
        } else if (entity.getCorrect() >= entity.getTarget()) {
            id = params.getSuccessPageId();
        } else {
            id = params.getFailPageId();
        }

        // Whichever page ID was chosen may be unset in the quiz params, and then nothing is
        // rendered.
        if (id == null) {
            return new MutablePair<>("", null);
        }

        return renderPage(id, null, user, mailParams);
    }

    public MutablePair<String, AbstractPage> getStartPage(QuizStateEntity entity, ConfluenceUser user, MailParams mailParams) throws Exception {
        // Unlike getFinishPage, this applies no status check, so the start page renders for any
        // state.
        QuizParams params = quizMacroManager.getQuizParams(pageManager.getAbstractPage(entity.getQuizId()));
        Long id = params.getStartPageId();
        if (id == null) {
            return new MutablePair<>("", null);
        }

        return renderPage(id, null, user, mailParams);
    }

    public MutablePair<String, AbstractPage> renderPage(long id, Integer pageVersion, ConfluenceUser user, MailParams params) throws Exception {
        AbstractPage page = pageManager.getAbstractPage(id);
        // With a version given, that historical version of the page is rendered instead of the
        // current one.
        if (pageVersion != null) {
            page = pageManager.getPageByVersion(page, pageVersion);
        }
        return renderPage(page, user, params);
    }

    public MutablePair<String, AbstractPage> renderPage(AbstractPage page, ConfluenceUser user, MailParams params) throws Exception {
        // The pair still carries the page, which may be null, so callers can tell a deleted page
        // from a missing one.
        if (page == null || page.isDeleted()) {
            return new MutablePair<>("", page);
        }

        PageContext context = page.toPageContext();
        context.getParams().put("quiz", true);
        // The thread's authenticated user is swapped for the given user during conversion. The
        // finally block restores the previous viewer even if conversion throws, so the request
        // thread never keeps the substituted identity.
        ConfluenceUser viewer = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(user);
        String body = "";
        try {
            body = converter.convertToViewFormat(page.getBodyAsString(), context);
        } finally {
            AuthenticatedUserThreadLocal.set(viewer);
        }

        // Attachment links are rewritten first, then draw.io image URLs, then anchor targets.
        body = extractAttachments(body, params, page.getId());
        body = extractDRAWIO(body, params, page.getId());
        body = updateAnchorLinks(body);

        return new MutablePair<>(body, page);
    }

    /**
     * Each option is rendered with an empty MailParams. An option that fails to render is logged
     * and skipped, so the result can be shorter than the option list.
     */
    public List<String> getAnswersOptions(ContentEntityObject page) {
        List<String> options = quizMacroManager.getAnswersOptions(page);
        List<String> renderedOptions = new ArrayList<>();
        for (String option : options) {
            try {
                renderedOptions.add(extractAttachments(converter.convertToViewFormat(option, page.toPageContext()), new MailParams(), page.getId()));
            } catch (Exception e) {
                log.error("Failed to render answer option: pageId=" + page.getId(), e);
            }
        }
        return renderedOptions;
    }

    public String removeFeedback(String body) {
        // String.replace drops every identical copy of a matched container at once. The matcher
        // keeps scanning the original text, so later matches are still found.
        Matcher matcher = FEEDBACK.matcher(body);
        while (matcher.find()) {
            body = body.replace(matcher.group(0), "");
        }
        return body;
    }

    /**
     * Returns the full HTML of each answer block in document order, or an empty list when there
     * are none.
     */
    public List<String> getAnswers(String body) {
        List<String> answers = new ArrayList<>();
        Matcher matcher = ANSWER.matcher(body);
        while (matcher.find()) {
            answers.add(matcher.group(0));
        }
        return answers;
    }

    /**
     * Keeps the text inside the first <p>…</p> on a line, or the whole text when no paragraph
     * matches, then lowercases, trims and UTF-8 URL-encodes it. For example, "<p>Red Car </p>"
     * becomes "Red Car ", then "red car", then "red+car". Options that throw or end up empty are
     * dropped.
     */
    public List<String> getEncodedAnswersOptionTexts(AbstractPage page) {
        return quizMacroManager.getAnswersOptions(page)
                .stream()
                .map(text -> {
                    try {
                        return URLEncoder.encode(text.replaceAll(".*?<p>(.*?)</p>.*", "$1").toLowerCase().trim(), StandardCharsets.UTF_8.toString());
                    } catch (Exception e) {
                        return "";
                    }
                })
                .filter(text -> !text.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Removes every answer block, then every possible-answers heading.
     */
    public String removeAnswers(String body) {
        return body
                .replaceAll(ANSWER.pattern(), "")
                .replaceAll(ANSWER_POSSIBLE_HEADER.pattern(), "");
    }


    /**
     * Returns the first correct-feedback or wrong-feedback section, chosen by isCorrect, or "" if
     * none exists. The fragment already carries the attachment rewrites from renderPage.
     */
    public String getFeedBack(Long pageId, Integer pageVersion, boolean isCorrect, ConfluenceUser user, MailParams params) throws Exception {
        String body = renderPage(pageId, pageVersion, user, params).getLeft();
        String feedback = "";
        if (isCorrect) {
            Matcher matcher = CORRECT_FEEDBACK.matcher(body);
            if (matcher.find()) {
                feedback = matcher.group(0);
            }
        } else {
            Matcher matcher = WRONG_FEEDBACK.matcher(body);
            if (matcher.find()) {
                feedback = matcher.group(0);
            }
        }
        return feedback;
    }

    public String extractAttachments(String body, MailParams params, Long pageId) throws Exception {
        // The matcher scans the original body, so reassigning body inside the loop does not
        // disturb the scan. Each body.replace rewrites every identical tag at once.
        Matcher matcher = ATTACHMENT.matcher(body);
        Random random = new Random();
        // Matches whose URL ends in /user-avatar are skipped, and the loop goes on to rewrite
        // attachment links after an avatar image.
        while (matcher.find()) {
            if (matcher.group(1).endsWith("/user-avatar")) {
                continue;
            }
            try {
                String url = matcher.group(1);
                // The download path lookup is given a URL that always contains a "?".
                if (!url.contains("?")) {
                    url += "?";
                }
                // A failed lookup throws, and the catch below logs it and leaves that tag as
                // rendered.
                Attachment attachment = attachmentManager.getAttachmentForDownloadPath(url).get();
                long attachmentId = attachment.getId();
                // Each attachment gets its own random number in its params, so two links to the
                // same file get different descriptors.
                AttachmentParams attachmentParams = new AttachmentParams(params, pageId, random.nextInt(), matcher.group(4));
                cacheManager.add(attachmentId, attachmentParams);
                String descriptor = QuizEncrypter.encryptAsEncodedUrl(attachmentParams);
                // A thumbnail path is turned into the attachments form, and its ID is replaced by
                // the descriptor. For example, /download/thumbnails/123 becomes
                // /plugins/servlet/quiz/download/attachments/<descriptor>. Both the attachment and
                // thumbnail spellings inside the tag are then replaced with the new URL.
                String oldUrl = matcher.group(2).replace("/thumbnails/", "/attachments/");
                String newUrl = "/plugins/servlet/quiz" + oldUrl.replace(matcher.group(4), descriptor);
                String tag = matcher.group(0).replace(oldUrl, newUrl);
                tag = tag.replace(oldUrl.replace("/attachments/", "/thumbnails/"), newUrl);
                body = body.replace(matcher.group(0), tag);

                // Any data-attachment-id attribute holding the numeric ID is also replaced by the
                // descriptor.
                if (body.contains("data-attachment-id=\"" + attachmentId + "\"")) {
                    body = body.replace("data-attachment-id=\"" + attachmentId + "\"", "data-attachment-id=\"" + descriptor + "\"");
                }

            } catch (Exception e) {
                log.error("Failed to extract attachment", e);
            }
        }

        // A second pass over the already rewritten body. The ID in a conversion thumbnail URL is
        // used directly as the attachment ID without a lookup. There is no catch here, so failures
        // from the cache or the encrypter reach the caller.
        matcher = CONVERSION_THUMBNAIL.matcher(body);
        while (matcher.find()) {
            long attachmentId = Long.parseLong(matcher.group(2));
            AttachmentParams attachmentParams = new AttachmentParams(params, pageId, random.nextInt(), matcher.group(2));
            cacheManager.add(attachmentId, attachmentParams);
            String descriptor = QuizEncrypter.encryptAsEncodedUrl(attachmentParams);
            String newUrl = "/plugins/servlet/quiz" + matcher.group(1).replace(matcher.group(2), descriptor);
            String tag = matcher.group(0).replace(matcher.group(1), newUrl);
            body = body.replace(matcher.group(0), tag);
        }

        return body;
    }

    /**
     * For each draw.io URL, the path is parsed and a descriptor built. A malformed path throws
     * from DiagramParams and is logged, and the body is left unchanged for that match.
     */
    private String extractDRAWIO(String body, MailParams params, Long pageId) {
        Matcher matcher = DRAWIO.matcher(body);
        Random random = new Random();
        while (matcher.find()) {
            try {
                DiagramParams diagramParams = new DiagramParams(matcher.group(1));
                AttachmentParams attachmentParams = new AttachmentParams(params, pageId, random.nextInt(), diagramParams.getPageId());
                cacheManager.add(attachmentParams.getUserId(), attachmentParams);
                String descriptor = QuizEncrypter.encryptAsEncodedUrl(attachmentParams);
                // Both rewrites run over the whole body on each match. The simple-viewer switch
                // changes every occurrence.
                body = setSimpleViewer(body);
                body = setDiagramProxy(descriptor, diagramParams, body);
            } catch (Exception e) {
                log.error("Failed to extract DrawIO", e);
            }
        }
        return body;
    }

    private String setSimpleViewer(String body) {
        return body.replace("readerOpts.simpleViewer = false", "readerOpts.simpleViewer = true");
    }

    /**
     * The name is URL-decoded only in the URL searched for, and the proxy URL keeps it encoded.
     * For name my%20diagram on page 42, "/download/attachments/42/my diagram.png" becomes
     * "/plugins/servlet/quiz/download/attachments/<descriptor>/my%20diagram.png".
     */
    private String setDiagramProxy(String descriptor, DiagramParams diagramParams, String body) throws UnsupportedEncodingException {
        String attachmentsURL = "/download/attachments/" + diagramParams.getPageId() + "/" + URLDecoder.decode(diagramParams.getName(), StandardCharsets.UTF_8.toString()) + ".png";
        String proxyURL = "/plugins/servlet/quiz/download/attachments/" + descriptor + "/" + diagramParams.getName() + ".png";

        return body.replace(attachmentsURL, proxyURL);
    }

    /**
     * First strips the target attribute from links whose href starts with "#", then adds
     * target="_self" to such links. For example, <a href="#q2" target="_blank"> becomes <a
     * href="#q2" > and then <a href="#q2"  target="_self">. Without DOTALL, a match stays within
     * one line.
     */
    private String updateAnchorLinks(String body) {
        return body.replaceAll("(<a.*?href=\"#.*?\".*?)target=\".*?\"(.*?>)", "$1$2").replaceAll("(<a.*?href=\"#.*?\".*?)>", "$1 target=\"_self\">");
    }

    private static class DiagramParams {
        private final String name;
        private final String pageId;

        public DiagramParams(String diagramPath) throws IllegalArgumentException {
            // matches() needs the whole string to contain exactly one slash, so a name with a
            // slash is rejected.
            if (diagramPath.matches("^[^/]*/[^/]*") == false) { //name/pageId
                throw new IllegalArgumentException("Invalid drawIO diagram path: " + diagramPath);
            }

            String[] parts = diagramPath.split("/");
            // The query is cut off the second part. "diag/42?revision=3" gives the name diag and
            // the page ID 42.
            pageId = parts[1].split("\\?")[0];
            name = parts[0];
        }

        public String getName() {
            return name;
        }

        public String getPageId() {
            return pageId;
        }
    }
}
