/*
 * Turns a link string from macro parameters into a view-ready href. For page or blog post targets
 * it also looks up the target's Content. When a page context is present, the link is resolved
 * through the lazily fetched migration LinkResolver. External URLs are marshalled to markup, while
 * internal links are converted to view HTML; the href is then extracted from the resulting anchor.
 * Without a usable context, the input is kept only if the cleaner accepts it as a URL attribute,
 * and is blanked otherwise.
 */
package com.norvonex.confluence.handy.macros.manager;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.RenderedContentCleaner;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlStreamWriterTemplate;
import com.atlassian.confluence.content.render.xhtml.migration.LinkResolver;
import com.atlassian.confluence.content.render.xhtml.migration.UrlLinkMarshaller;
import com.atlassian.confluence.content.render.xhtml.migration.UrlResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.spring.container.LazyComponentReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

@Component
public class HandyLinkResolver {
    /**
     * The non-greedy groups capture the first href value after an "<a " tag. Example: <a class="x"
     * href="/display/KEY/Page"> yields /display/KEY/Page.
     */
    private static final Pattern HREF = Pattern.compile("<a .*?href=\"(.*?)\"");

    private final RenderedContentCleaner cleaner;
    private final ConfluenceContentManager contentManager;

    private final XhtmlContent xhtmlContent;
    private final UrlLinkMarshaller urlLinkMarshaller;
    /**
     * The bean named "xhtmlMigrationLinkResolver" is looked up on the first get(), not when this
     * class is constructed.
     */
    private final LazyComponentReference<LinkResolver> xhtmlMigrationLinkResolver
            = new LazyComponentReference<>("xhtmlMigrationLinkResolver");

    public HandyLinkResolver(final RenderedContentCleaner cleaner,
                             final ConfluenceContentManager contentManager,
                             final XhtmlContent xhtmlContent,
                             final XmlStreamWriterTemplate xmlStreamWriterTemplate) {
        this.cleaner = cleaner;
        this.contentManager = contentManager;

        this.xhtmlContent = xhtmlContent;
        // The marshaller is built here from the injected stream writer template rather than being
        // injected itself.
        this.urlLinkMarshaller = new UrlLinkMarshaller(xmlStreamWriterTemplate);
    }

    public HandyLink getURL(final String url, final ConversionContext context) {
        HandyLink handyLink = new HandyLink(url);

        // url must be non-null, because isEmpty is called on it before anything else.
        if (url.isEmpty() || context == null || context.getEntity() == null) {
            // On this path no resolution happens. The raw url survives only if the cleaner accepts
            // it; otherwise it becomes an empty string.
            if (!cleaner.isCleanUrlAttribute(url)) {
                handyLink.setUrl("");
            }
        } else {
            final Link link = xhtmlMigrationLinkResolver.get().resolve(url,
                    context.getPageContext());

            try {
                // External URLs are marshalled to anchor markup and get no Content attached.
                if (link.getDestinationResourceIdentifier() instanceof UrlResourceIdentifier) {
                    handyLink.setUrl(Streamables.writeToString(urlLinkMarshaller.marshal(link, context)));
                } else {
                    // Internal links are converted to view HTML. Their Content is looked up as
                    // well and may be null.
                    handyLink.setUrl(xhtmlContent.convertLinkToView(link, context));

                    Content content = getContent(context, link.getDestinationResourceIdentifier());
                    handyLink.setContent(content);
                }

                // Both branches yield anchor markup, and this narrows it to the href value. If
                // nothing matches, url keeps the full markup string.
                final Matcher matcher = HREF.matcher(handyLink.getUrl());
                if (matcher.find()) {
                    handyLink.setUrl(matcher.group(1)); // href
                }
            } catch (final XhtmlException e) {
                e.printStackTrace();
            }
        }

        return handyLink;
    }

    public Content getContent(ConversionContext context, ResourceIdentifier ri) {
        // The context's space key is the default. It is replaced when the identifier names its own
        // space.
        String spaceKey = context.getSpaceKey();

        if (ri instanceof PageResourceIdentifier) {
            PageResourceIdentifier pri = (PageResourceIdentifier) ri;

            if (pri.getSpaceKey() != null) spaceKey = pri.getSpaceKey();

            // A page is looked up by space key and title; if none is found, the result is null.
            return contentManager.getPageContent(spaceKey, pri.getTitle()).orElse(null);

        } else if (ri instanceof BlogPostResourceIdentifier) {
            BlogPostResourceIdentifier bri = (BlogPostResourceIdentifier) ri;

            if (bri.getSpaceKey() != null) spaceKey = bri.getSpaceKey();

            // A blog post also needs its posting day to be identified.
            return contentManager.getBlogpostContent(spaceKey, bri.getTitle(), bri.getPostingDay()).orElse(null);
        }

        // Any other identifier type yields null.
        return null;
    }

    @Getter
    @Setter
    public static class HandyLink {
        /**
         * The field starts as the raw input and is overwritten in getURL.
         */
        private String url;
        /**
         * Stays null unless a page or blog post target was found.
         */
        private Content content;

        public HandyLink(final String url) {
            this.url = url;
        }
    }
}
