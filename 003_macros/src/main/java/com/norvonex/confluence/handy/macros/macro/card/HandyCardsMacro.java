/*
 * Renders a grid of cards, one for each page found from the macro parameters, and wraps them in an
 * outer template. execute asks getPages for the pages. It then fills a fresh Velocity context for
 * each page through setContent and renders each one with the card template. Cards from the macro's
 * own rich-text body are appended after the generated ones. Every width placeholder in the
 * combined markup is then replaced before the outer template is rendered. A failed search is
 * logged, and only the body's cards remain.
 */
package com.norvonex.confluence.handy.macros.macro.card;

import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.card.search.PagesSearcher;
import com.norvonex.confluence.handy.macros.manager.ConfluenceSpaceManager;
import com.norvonex.confluence.handy.macros.manager.HandyDateFormatter;
import com.norvonex.confluence.handy.macros.storage.StorageConverter;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class HandyCardsMacro implements Macro {
    /**
     * Passed to StringUtil.parsePositiveInt together with 1000 when getPages reads the limit
     * parameter; the parsed value becomes the maximum number of search results.
     */
    private static final int PAGE_LIMIT = 50;

    /**
     * Passed together with 250 when setContent parses text-length, so these two numbers govern how
     * long the plain-text card text can be.
     */
    private static final int TEXT_LIMIT = 500;

    private final LicenseManager licenseManager;

    private final PagesSearcher pagesSearcher;

    private final StorageService storageService;

    private final StorageConverter converter;

    private final HandyDateFormatter handyDateFormatter;

    private final GlobalSettingsManager settingsManager;

    private final VelocityHelperService velocityHelperService;

    private final ConfluenceSpaceManager confluenceSpaceManager;

    public HandyCardsMacro(final LicenseManager licenseManager,
                           final PagesSearcher pagesSearcher,
                           final StorageService storageService,
                           final StorageConverter converter,
                           final HandyDateFormatter handyDateFormatter,
                           final GlobalSettingsManager settingsManager,
                           final VelocityHelperService velocityHelperService,
                           final ConfluenceSpaceManager confluenceSpaceManager) {
        this.licenseManager = licenseManager;
        this.pagesSearcher = pagesSearcher;
        this.storageService = storageService;
        this.converter = converter;
        this.handyDateFormatter = handyDateFormatter;
        this.settingsManager = settingsManager;
        this.velocityHelperService = velocityHelperService;
        this.confluenceSpaceManager = confluenceSpaceManager;
    }

    @Override
    public String execute(final Map<String, String> params,  final String body, final ConversionContext context) {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        StringBuilder bodyBuilder = new StringBuilder();

        try {
            // context.getEntity() is the page holding the macro; it is the parent for child-pages
            // and is not used by the search branch.
            final Set<ContentEntityObject> pages = getPages(context.getEntity(), params);
            for (final ContentEntityObject page : pages) {
                // A new context for each card, so values such as imageUrl or body from one page
                // never carry over into the next card.
                Map<String, Object> cardContext = MacroUtils.defaultVelocityContext();
                setContent(page, params, context, cardContext);
                cardContext.put("handyDateFormatter", this.handyDateFormatter);
                cardContext.put("page", page);
                cardContext.put("showDate", params.get("show-date"));
                cardContext.put("showCreated", params.get("show-created"));
                cardContext.put("stretchCards", params.get("stretch-cards"));
                // The key is put only when the value parses; otherwise the template sees no
                // maxImageHeight key at all.
                final Optional<Integer> maxImageHeight = StringUtil.parseInteger(params.get("max-image-height"));
                maxImageHeight.ifPresent(integer -> cardContext.put("maxImageHeight", integer));
                bodyBuilder.append(velocityHelperService.getRenderedTemplate("vm/post-organizer-card.vm", cardContext));
            }
        } catch (InvalidSearchException e) {
            // Only getPages can throw this, so when it fails no generated card exists and the
            // output holds just the body's cards.
            log.error("Failed to get data " + " from pages", e);
        }

        // The body is the macro's rendered rich text, so hand-made cards inside it follow the
        // found pages and get the same width substitution below.
        bodyBuilder.append(body);
        String cardsBody = bodyBuilder.toString();
        final String cardWidth;
        // A fixed view divides 100 percent by the column count using integer division: 4 columns
        // give "25%", 3 give "33%".
        if ("fixed".equals(params.get("view"))) {
            final int columnsNumber = StringUtil.parsePositiveInt(params.get("columns-number"), 3, 20);
            int columnPercentage = 100 / columnsNumber;
            cardWidth = columnPercentage + "%";
        } else {
            // Any other view, including none, uses a pixel width; for example, 300 gives "300px".
            int columnWidth = StringUtil.parsePositiveInt(params.get("column-width"), 300, 3000);
            cardWidth = columnWidth + "px";
        }

        // Each rendered card carries a width placeholder that is filled in here
        if (StringUtils.defaultString(params.get("stretch-cards")).equals("true")) {
            // Stretched cards grow and shrink from the base width, as in "flex: 1 1 25%;";
            // otherwise each card gets a set width, as in "width: 25%;".
            cardsBody = cardsBody.replace("${hpo-width}", "flex: 1 1 " + cardWidth + ";");
        } else {
            cardsBody = cardsBody.replace("${hpo-width}", "width: " + cardWidth + ";");
        }
        ctx.put("licensed", this.licenseManager.isActive());
        ctx.put("body", cardsBody);
        ctx.put("view", params.get("view"));
        // Parsed again with the same arguments as above, so the outer template sees the same
        // numbers the card widths were built from.
        ctx.put("columnsNumber", StringUtil.parsePositiveInt(params.get("columns-number"), 3, 20));
        ctx.put("columnWidth", StringUtil.parsePositiveInt(params.get("column-width"), 300, 3000));
        ctx.put("showAuthor", params.get("show-author"));
        ctx.put("showDate", params.get("show-date"));
        ctx.put("showCreated", params.get("show-created"));

        return velocityHelperService.getRenderedTemplate("vm/post-organizer-macro.vm", ctx);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    private void setContent(final ContentEntityObject page, final Map<String, String> params,
                            final ConversionContext context, final Map<String, Object> cardContext) {
        // An excerpt card replaces all normal content, so space, image and text are left unset for
        // it.
        if (excerptMacroContent(page, params, cardContext)) {
            return;
        }
        confluenceSpaceManager.getSpaceByPageId(page.getId()).ifPresent(space -> {
            cardContext.put("space", space);
            // Stores the path of the space's web UI link, which the card template uses to link to
            // the space.
            cardContext.put("spaceLink", space.getLinks().get(LinkType.WEB_UI).getPath());
        });
        String storage = page.getBodyAsString();
        final String imageSource = StringUtils.defaultString(params.get("image-source"));
        final String textSource = StringUtils.defaultString(params.get("text-source"));
        // "name" looks up an attachment; "first" and "first-or-empty" take the first image in the
        // page storage unless the text comes from an excerpt; any other value sets no imageUrl.
        if ("name".equals(imageSource)) {
            cardContext.put("imageUrl", getImageURLByName(page, params));
        } else if ("first".equals(imageSource) && !"excerpt".equals(textSource)) {
            cardContext.put("imageUrl", converter.getFirstImageUrl(storage, context, page));
        } else if ("first-or-empty".equals(imageSource) && !"excerpt".equals(textSource)) {
            cardContext.put("imageUrl", converter.getFirstImageUrl(storage, context, page));
        }
        // This is reached with text-source "excerpt" only when the page had no excerpt, and then
        // imageSource stays unset.
        if (!textSource.equals("excerpt")) {
            cardContext.put("imageSource", imageSource);
        }
        // The plain text is cut from the whole page storage to this length, not from an excerpt.
        final int textLength = StringUtil.parsePositiveInt(params.get("text-length"), 250, TEXT_LIMIT);
        cardContext.put("text", converter.convertToPlainText(storage, textLength));
    }

    /**
     * Returns true only when text-source is "excerpt" and the page has excerpt storage. The
     * excerpt is converted to view HTML in a context built from the page itself, sanitized and
     * stored as body. Otherwise it returns false, and setContent falls back to the page text.
     */
    private boolean excerptMacroContent(final ContentEntityObject page, final Map<String, String> params,
                                        final Map<String, Object> cardContext) {
        final String textSource = StringUtils.defaultString(params.get("text-source"));
        if ("excerpt".equals(textSource)) {
            final String storage = storageService.getExcerptMacroBodyStorage(page);
            if (storage != null) {
                cardContext.put("body", StorageConverter.sanitize(converter.convertToView(storage,
                        new DefaultConversionContext(page.toPageContext()))));
                cardContext.put("showPageTitle", params.get("show-page-title"));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the base URL plus the download path of the named attachment's latest version. Returns
     * null when image-name is empty or the page has no such attachment, and setContent stores that
     * null as imageUrl.
     */
    private String getImageURLByName(final ContentEntityObject page, final Map<String, String> params) {
        final String imageName = StringUtils.defaultString(params.get("image-name"));
        if (!imageName.isEmpty()) {
            final Attachment attachment = page.getAttachmentNamed(imageName);
            if (attachment != null) {
                return settingsManager.getGlobalSettings().getBaseUrl() + attachment.getLatestVersion().getDownloadPath();
            }
        }
        return null;
    }

    /**
     * "custom" gives an empty set, so only body cards show; "child-pages" gives the current page's
     * readable children; any other type, or none, runs a search.
     */
    private Set<ContentEntityObject> getPages(final ContentEntityObject ceo,
                                              final Map<String, String> params) throws InvalidSearchException {
        final String type = params.get("type");
        if ("custom".equals(type)) {
            return new HashSet<>();
        } else if ("child-pages".equals(type)) {
            return pagesSearcher.getChildPages(ceo);
        } else {
            // A missing labels parameter splits into one empty string, which PagesSearcher treats
            // as no label filter; entries are not trimmed.
            final String[] labels = StringUtils.defaultString(params.get("labels")).split(",");
            final String spaceKey = StringUtils.defaultString(params.get("space"));
            final String contentType = params.get("content-type");
            // "blog-posts" searches only blogs, "pages" searches only pages, and any other value
            // or none searches both.
            final boolean searchPages = !"blog-posts".equals(contentType);
            final boolean searchBlogs = !"pages".equals(contentType);
            final String sort = params.get("sort");
            final int limit = StringUtil.parsePositiveInt(params.get("limit"), PAGE_LIMIT, 1000);
            // The And query class is chosen only when labels-logic is exactly "and"; any other
            // value uses the Or class.
            final boolean labelsLogicAnd = StringUtils.defaultString(params.get("labels-logic")).equals("and");
            return pagesSearcher.findPages(spaceKey, labels, labelsLogicAnd, searchPages, searchBlogs, sort, limit);
        }
    }
}
